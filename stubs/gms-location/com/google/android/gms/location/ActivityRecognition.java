/*
 * Stand-in for the ActivityRecognition entry point of Google Play services, a device service that
 * is not served here (see ActivityRecognitionClient).
 */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
