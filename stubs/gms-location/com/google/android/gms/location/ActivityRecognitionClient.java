/*
 * Stand-in for the ActivityRecognitionClient of Google Play services, a device service that is not
 * served here. It keeps the PendingIntents registered for updates (process-wide); the device's
 * recognizer is played by deliver(), which sends a result to each of them. The detection interval
 * is not kept: results come when deliver() is called.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {

    private static final List<PendingIntent> registered = new ArrayList<>();

    ActivityRecognitionClient() {
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (registered) {
            if (!registered.contains(callbackIntent)) {
                registered.add(callbackIntent);
            }
        }
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (registered) {
            registered.remove(callbackIntent);
        }
    }

    /**
     * For tests and runs, in the device's place: sends every registered PendingIntent an Intent
     * carrying the result (ActivityRecognitionResult.hasResult/extractResult read it). A
     * PendingIntent that was cancelled is dropped. Returns how many were sent.
     */
    public static int deliver(Context context, ActivityRecognitionResult result) {
        List<PendingIntent> targets;
        synchronized (registered) {
            targets = new ArrayList<>(registered);
        }
        int sent = 0;
        for (PendingIntent target : targets) {
            Intent fillIn = new Intent();
            fillIn.putExtra(ActivityRecognitionResult.EXTRA_RESULT, result);
            try {
                target.send(context, 0, fillIn);
                sent++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (registered) {
                    registered.remove(target);
                }
            }
        }
        return sent;
    }
}
