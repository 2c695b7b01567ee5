/*
 * Receives the final sign-in result; on failure the email and token are empty strings and the
 * message holds the reason.
 */
package com.cyreno.sflnativeandroidutils;

public interface SFLGoogleSignInCallbackInterface {
    void OnCallback(boolean success, String email, String token, String message);
}
