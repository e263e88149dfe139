package br.com.lanrenor.handover.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Background task that reports whether this app's process is in the foreground, delivering the
 * Boolean to onPostExecute or get(). execute needs at least one Context; only the first is used,
 * through its application context.
 */
public class ChecarSegundoPlano extends AsyncTask<Context, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Context... params) {
        final Context context = params[0].getApplicationContext();
        return isAppOnForeground(context);
    }

    private boolean isAppOnForeground(Context context) {
        boolean isOnForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // With no process list, the app is reported as not in the foreground.
        if (appProcesses == null) {
            return isOnForeground;
        }

        final String packageName = context.getPackageName();
        // A match needs IMPORTANCE_FOREGROUND and a process name equal to the package name, so a
        // process whose name adds a suffix to the package never counts.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                isOnForeground = true;
                break;
            }
        }

        return isOnForeground;
    }
}
