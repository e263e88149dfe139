package br.com.lanrenor.handover;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * On boot, clears the stored trusted time, schedules the repeating alarm and starts location
 * tracking.
 */
public class GpsTrackerBootReceiver extends BroadcastReceiver {
    private static final String TAG = "GpsTrackerBootReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = preferences.edit();
        // commit() writes synchronously, so the removal is saved before the services start.
        prefEditor.remove("timestamp");
        prefEditor.remove("elapsedTime");
        prefEditor.commit();

        Log.w("boot_broadcast_poc", "starting service...");

        startAlarmManager(context);
        context.startService(new Intent(context,
                LocationServiceMixed.class));


    }

    void startAlarmManager(Context context){
        Log.d(TAG, "startAlarmManager");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent gpsTrackerIntent = new Intent(context, GpsTrackerAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval in milliseconds that ServiceActivityNews stores for the detected activity,
        // with the in-vehicle interval as default. The first alarm fires at once. Request code 0
        // and flags 0 give the same PendingIntent on every call, so rescheduling replaces the
        // previous alarm.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), preferences.getInt("intervalHand",context.getResources().getInteger(R.integer.intervalInVehicle)), pendingIntent);
    }
}
