package br.com.lanrenor.handover;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import br.com.lanrenor.handover.util.Intervals;

import com.google.android.gms.location.ActivityRecognition;

/**
 * Asks activity recognition to send its results to ServiceActivityNews. The request stays with
 * the recognizer, so the service stops once it has asked.
 */
public class ActivityService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActivityRecognition.getClient(this).requestActivityUpdates(Intervals.intervalActivity,
                PendingIntent.getService(this, 0, new Intent(this, ServiceActivityNews.class), PendingIntent.FLAG_UPDATE_CURRENT));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
