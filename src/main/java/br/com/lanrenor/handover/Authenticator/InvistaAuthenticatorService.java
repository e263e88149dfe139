/*
 * Bound Android service that exposes an InvistaAuthenticator: onCreate builds the authenticator
 * once from the application context, and onBind returns its binder to every client that binds.
 */
package br.com.lanrenor.handover.Authenticator;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class InvistaAuthenticatorService extends Service {

    InvistaAuthenticator authenticator;
    AccountManager mAccountManager;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new InvistaAuthenticator(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Teste service binder", String.valueOf(intent));
        // Only fetched here, so mAccountManager stays null unless the service is started with
        // startService as well as bound.
        mAccountManager = AccountManager.get(getBaseContext());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
