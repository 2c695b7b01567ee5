/*
 * Signs in with Google through Credential Manager using up to three chained attempts, and reports
 * one final result to an SFLGoogleSignInCallbackInterface. The first attempt offers only accounts
 * already authorized for this app. If that fails and the login is not silent, the second attempt
 * offers any Google account on the device. A third attempt, the Sign in with Google flow, runs
 * only when the second fails with the no-credential marker. Each attempt's result arrives on a
 * fresh single-thread executor, so the caller's callback does not run on the thread that started
 * the flow. Sign-out clears the stored credential state and reports nothing.
 */
package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executors;

public class SFLGoogleSignIn
{
    public static void StartGoogleSignInFlow(String serverClientID, boolean doSilentLogin, SFLGoogleSignInCallbackInterface callback)
    {
        // doSilentLogin also turns on auto-select for this first attempt, so one matching
        // authorized account can be returned without a picker.
        AttemptToGetCredentials(true, false, serverClientID, doSilentLogin, (Boolean success, GoogleIdTokenCredential credential, String message) -> {
            if(success)
                OnSuccess(credential, callback);
            else if(doSilentLogin)        // silent login failed
                OnAllAttemptsFailed(callback, "Silent Login Failed");
            else
            {
                // The second attempt drops the authorized-accounts filter and auto-select, so the
                // user picks from every Google account on the device.
                AttemptToGetCredentials(false, false, serverClientID, false, (Boolean firstAttemptSuccessful, GoogleIdTokenCredential credential2, String firstAttemptMessage) -> {
                    // The marker string is produced by AttemptToGetCredentials only for a
                    // NoCredentialException on an attempt like this one, which is neither filtered
                    // nor a new-account attempt; every other error ends the flow.
                    if(firstAttemptSuccessful)
                        OnSuccess(credential2, callback);
                    else if(firstAttemptMessage.equals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL"))     // Attempt Sign-in/Sign-up at this point if error was "No Credential"
                    {
                        // The third attempt uses the Sign in with Google option; its failure
                        // message is passed to the caller unchanged.
                        AttemptToGetCredentials(false, true, serverClientID, false, (Boolean secondAttemptSuccessful, GoogleIdTokenCredential credential3, String secondAttemptMessage) -> {
                            if(secondAttemptSuccessful)
                                OnSuccess(credential3, callback);
                            else
                                OnAllAttemptsFailed(callback, secondAttemptMessage);
                        });
                    }
                    else    // a different type of error, so report the failure
                        OnAllAttemptsFailed(callback, firstAttemptMessage);
                });
            }
        });
    }

    public static void StartGoogleSignOutFlow()
    {
        CredentialManager credentialManager = CredentialManager.create(SFLUtils.GetContext());
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();

        // Runnable::run delivers the result on whatever thread the manager uses; both outcomes are
        // ignored, so callers cannot learn whether sign-out succeeded.
        credentialManager.clearCredentialStateAsync(clearRequest, null, Runnable::run,
            new CredentialManagerCallback<Void, ClearCredentialException>() {
                @Override
                public void onResult(Void o) {
                }

                @Override
                public void onError(ClearCredentialException e) {
                }
            });
    }

    private static void OnSuccess(GoogleIdTokenCredential credential, SFLGoogleSignInCallbackInterface callback)
    {
        // The credential ID is passed as the email argument and the ID token as the token; the
        // message is empty on success.
        callback.OnCallback(true, credential.getId(), credential.getIdToken(), "");
    }

    private static void OnAllAttemptsFailed(SFLGoogleSignInCallbackInterface callback, String message)
    {
        // On failure the email and token are empty strings rather than null.
        callback.OnCallback(false, "", "", message);
    }

    /**
     * The type parameter named Credential shadows the imported androidx Credential class inside
     * this interface.
     */
    private interface GetCredentialsCallbackInterface<Success, Credential, Message> {
        void accept(Success success, Credential credential, Message message); }

    // additional callback to handle repetition - we need repeated nested logical stages for different input attempts
    private static void AttemptToGetCredentials(boolean onlyAlreadyAuthorizedAccounts,
                                                boolean tryingToSignIntoNewAccount,
                                                String serverClientID,
                                                boolean autoSelectEnabled,
                                                GetCredentialsCallbackInterface<Boolean, GoogleIdTokenCredential, String> onResultCallback)
    {
        // Runs one credential request and reports through onResultCallback exactly once, either
        // from the async result or error, or synchronously from the catch block. Passing
        // tryingToSignIntoNewAccount selects the Sign in with Google option and ignores the filter
        // and auto-select flags.
        try
        {
            CredentialOption credentialOption;

            if(!tryingToSignIntoNewAccount)
            {
                credentialOption = new GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(onlyAlreadyAuthorizedAccounts)
                        .setServerClientId(serverClientID)
                        .setAutoSelectEnabled(autoSelectEnabled)
                        .build();
            }
            else
            {
                credentialOption = new GetSignInWithGoogleOption(serverClientID, "","");
            }

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(credentialOption)
                    .build();

            Context context = SFLUtils.GetContext();
            CredentialManager credentialManager = CredentialManager.create(context);

            // Each attempt creates its own single-thread executor, and the next attempt is started
            // from inside this callback, so the chain moves across executor threads; the
            // CancellationSignal is never cancelled.
            credentialManager.getCredentialAsync(context, request, new CancellationSignal(), Executors.newSingleThreadExecutor(), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>()
            {
                @Override
                public void onResult(GetCredentialResponse result)
                {
                    Credential credential = result.getCredential();
                    if (credential instanceof CustomCredential)
                    {
                        CustomCredential customCredential = (CustomCredential) credential;
                        // Only a custom credential of the Google ID token type is accepted; its
                        // data bundle is parsed into a GoogleIdTokenCredential.
                        if (customCredential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"))
                            onResultCallback.accept(true, GoogleIdTokenCredential.createFrom(customCredential.getData()), "");
                        else
                            onResultCallback.accept(false, null, "Invalid custom credential type: " + customCredential.getType());
                    }
                    else
                        onResultCallback.accept(false, null,"Invalid credential: " + credential);
                }

                @Override
                public void onError(GetCredentialException gce)
                {
                    // Only the unfiltered, non-new-account attempt turns NoCredentialException
                    // into the marker that StartGoogleSignInFlow checks; the same error from other
                    // attempts becomes a generic message.
                    if(!onlyAlreadyAuthorizedAccounts && !tryingToSignIntoNewAccount && gce instanceof NoCredentialException)
                        onResultCallback.accept(false, null, "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL");
                    else
                        onResultCallback.accept(false, null, "Error when attempting to get credential: " + gce);
                }
            });
        }
        catch(Exception ex)
        {
            // Exceptions thrown while building or sending the request are reported on the calling
            // thread, not on an executor.
            onResultCallback.accept(false, null, "Exception when attempting to get credentials: " + ex);
        }
    }
}
