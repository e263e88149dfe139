/*
 * Turns an account's stored password into an auth token for AccountManager by signing in to the
 * server through ServerAuthenticate. getAuthToken is the only method with a working path: it reads
 * the password, signs in, and returns a Bundle holding either the token or an error code and
 * message. The other callbacks return null, throw, echo their argument or answer false.
 */
package br.com.lanrenor.handover.Authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Account authenticator: the auth token comes from signing in to the server with the account's
 * stored password. Adding accounts and the other calls are not supported.
 */
public class InvistaAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;
    private final ServerAuthenticate serverAuthenticate = new ParseComServerAuthenticateNew();

    public InvistaAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Bundle result = new Bundle();
        // With no stored password no sign-in is tried, and the null token falls through to the
        // bad-authentication result below.
        String password = AccountManager.get(context).getPassword(account);
        String authToken = null;
        if (password != null) {
            try {
                authToken = serverAuthenticate.userSignIn(account.name, password, authTokenType);
            } catch (Exception e) {
                // Any failure during sign-in reaches the caller as a network error rather than as
                // bad credentials.
                throw new NetworkErrorException(e);
            }
        }
        // A null token (no password, or the server gave none) and an empty one both count as
        // failed authentication.
        if (TextUtils.isEmpty(authToken)) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Falha na autenticação");
        } else {
            // On success the result carries the name, type and token keys that AccountManager
            // reads from a getAuthToken answer.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label shown for a token type is the type string itself.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query answers false, whatever the account or features asked.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
