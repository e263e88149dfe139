/*
 * Implements ServerAuthenticate: sign-up returns an empty string, while sign-in logs the call and
 * assembles an OAuth authorization request with the Apache Oltu client builder before returning
 * authtoken.
 */
package br.com.lanrenor.handover.Authenticator;

import android.util.Log;

import org.apache.oltu.oauth2.client.request.OAuthClientRequest;

public class ParseComServerAuthenticateNew implements ServerAuthenticate {
    @Override
    public String userSignUp(String name, String email, String pass, String authType) throws Exception {
        return "";
    }

    @Override
    public String userSignIn(final String user, final String pass, String authType) throws Exception {
        Log.d("invista", "userSignIn");
        String authtoken = null;
        String url = "http://192.168.2.111:80/oauth.php/authorize";
        // buildQueryMessage places the client id and redirect URI as query parameters on the
        // authorization endpoint URL.
        OAuthClientRequest request = OAuthClientRequest.authorizationLocation(url)
                .setClientId("YOUR_CLIENT_ID")
                .setRedirectURI("http://app.example/")
                .buildQueryMessage();
        return authtoken;
    }

}
