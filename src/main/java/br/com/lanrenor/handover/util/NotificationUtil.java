/*
 * Builds and posts status-bar notifications that play a sound, vibrate and cancel themselves when
 * tapped. The static method opens the given activity with no extras and always uses the default
 * sound. The instance method, typed by the Serializable it carries, puts that object into the
 * launching Intent under the given key and can use a custom sound. In both, notify is keyed by id,
 * so posting again with the same id replaces the notification shown.
 */
package br.com.lanrenor.handover.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import br.com.lanrenor.handover.R;

import java.io.Serializable;

public class NotificationUtil<T extends Serializable>{

    public static void criarNotificacao(Context context, CharSequence mensagemBarraStatus,
                                        CharSequence titulo, CharSequence mensagem, Class activity, int id) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With request code 0 and flags 0, the system returns any existing PendingIntent for the
        // same activity instead of creating a new one; the Intent carries no extras that would
        // make it differ.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0, new Intent(context.getApplicationContext(), activity), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(titulo)
                        .setContentText(mensagem)
                        .setContentIntent(pendingIntent)
                        .setContentInfo(mensagemBarraStatus);

        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The pattern alternates off and on, starting with a delay: wait 100 ms, vibrate 250 ms,
        // pause 100 ms, vibrate 500 ms, 950 ms in all.
        long[] vibrate = new long[] { 100, 250, 100, 500};
        mBuilder.setVibrate(vibrate);

        mBuilder.setAutoCancel(true);

        nm.notify(id, mBuilder.build());

    }

    public void criarNotificacaoComObject(Context context, CharSequence mensagemBarraStatus, CharSequence titulo,
                                          CharSequence mensagem, Class activity, Uri uSound, String nomeObj, T obj,int id ){

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(titulo)
                        .setContentText(mensagem)
                        .setContentInfo(mensagemBarraStatus);

        // With a null activity, the notification has no tap action, and nomeObj and obj go unused.
        if (activity != null) {
            Intent intent = new Intent(context, activity);
            intent.putExtra(nomeObj, obj);
            // The notification's id is the request code, so each notification keeps its own
            // object; FLAG_UPDATE_CURRENT refreshes it when the same id is notified again.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            mBuilder.setContentIntent(pendingIntent);
        }

        if (uSound != null) {
            mBuilder.setSound(uSound);
        }else {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // The same four-step cycle repeated 17 times, 68 values, so the phone vibrates for about
        // 17 × 950 = 16150 ms.
        long[] vibrate = new long[] { 100, 250, 100, 500,100, 250, 100, 500,
                100, 250, 100, 500,100, 250, 100, 500,
                100, 250, 100, 500,100, 250, 100, 500,
                100, 250, 100, 500,100, 250, 100, 500,
                100, 250, 100, 500,100, 250, 100, 500,
                100, 250, 100, 500,100, 250, 100, 500,
                100, 250, 100, 500,100, 250, 100, 500,
                100, 250, 100, 500,100, 250, 100, 500,
                100, 250, 100, 500
        };
        mBuilder.setVibrate(vibrate);

        mBuilder.setAutoCancel(true);

        nm.notify(id, mBuilder.build());
    }

}
