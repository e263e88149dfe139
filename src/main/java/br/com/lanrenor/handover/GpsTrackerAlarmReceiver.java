/*
 * Handles each alarm delivery by starting the location and activity services. It first reads a
 * start and end time of day from resources. It then places both on today's date with seconds
 * zeroed and writes them to the log alongside the current time.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GpsTrackerAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Date startTime=null;
        Date endTime=null;
        try {
             // Parsing "HH:mm" gives a date on the epoch day holding only hour and minute; only
             // those two fields are read below.
             startTime = new SimpleDateFormat("HH:mm").parse(context.getResources().getString(R.string.startTime));
             endTime = new SimpleDateFormat("HH:mm").parse(context.getResources().getString(R.string.endTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date currentTime = Calendar.getInstance().getTime();
        Calendar start = Calendar.getInstance();
        start.setTime(currentTime);
        // Example: a start time of 08:30 yields today at 08:30:00 in the device's time zone.
        start.set(Calendar.HOUR_OF_DAY,startTime.getHours());
        start.set(Calendar.MINUTE,startTime.getMinutes());
        start.set(Calendar.SECOND,0);
        Calendar end = Calendar.getInstance();
        end.setTime(currentTime);
        end.set(Calendar.HOUR_OF_DAY,endTime.getHours());
        end.set(Calendar.MINUTE, endTime.getMinutes());
        end.set(Calendar.SECOND, 0);

            Log.d("Time", currentTime.toString());
            Log.d("Time Start", start.getTime().toString());
            Log.d("Time End", end.getTime().toString());
            Log.d("Time", "Enviando...");

            // Both services are started on every delivery, whatever the current time.
            context.startService(new Intent(context,
                    LocationServiceMixed.class));

            context.startService( new Intent( context, ActivityService.class ) );
    }
}
