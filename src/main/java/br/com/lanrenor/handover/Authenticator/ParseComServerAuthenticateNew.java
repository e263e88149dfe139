package br.com.lanrenor.handover.Authenticator;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import br.com.lanrenor.handover.bean.User;

import java.io.Serializable;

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
        // Builds an OAuth authorization URL carrying the client id and redirect URI as query
        // parameters.
        OAuthClientRequest request = OAuthClientRequest.authorizationLocation(url)
                .setClientId("YOUR_CLIENT_ID")
                .setRedirectURI("http://app.example/")
                .buildQueryMessage();
        // This is the full authorization URL, including the query string, that the view intent
        // points at.
        String url2 = request.getLocationUri();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url2));
        User user1 = new User();
        return authtoken;
    }


    /**
     * Holds a numeric code and an error message.
     */
    private class ParseComError implements Serializable {
        int code;
        String error;
    }

}
