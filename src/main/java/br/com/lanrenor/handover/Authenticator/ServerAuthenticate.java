/*
 * Contract for an account back end: sign-up and sign-in each return a String and may throw any
 * Exception.
 */
package br.com.lanrenor.handover.Authenticator;

public interface ServerAuthenticate {

    public String userSignUp(final String name, final String email, final String pass, String authType) throws Exception;

    public String userSignIn(final String user, final String pass, String authType) throws Exception;

}
