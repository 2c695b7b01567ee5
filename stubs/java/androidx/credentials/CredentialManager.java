// Stand-in for the Credential Manager (androidx.credentials with Play services' Google account
// provider, a sign-in service that is not rebuilt). It knows the Google accounts that a run or
// test puts on the device (accounts) and which of them signed in to this app before. A request
// for authorized accounts only (GetGoogleIdOption's filterByAuthorizedAccounts) answers with
// the first account that signed in here, any other request with the first account on the device,
// as if the user picked it; that account then counts as signed in. With no such account it
// answers NoCredentialException. Clearing the credential state signs every account out here.
// Results go through the caller's executor, as the real manager's do.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

public class CredentialManager {
    /** The e-mail addresses of the Google accounts on the device. */
    public static final List<String> accounts = new CopyOnWriteArrayList<>();

    private static final Set<String> signedIn = new CopyOnWriteArraySet<>();

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        CredentialOption option = request.getCredentialOptions().get(0);
        Bundle requestData = option.getRequestData();
        boolean authorizedOnly = requestData.getBoolean(GoogleIdTokenCredential.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS);
        String account = null;
        for (String candidate : accounts) {
            if (!authorizedOnly || signedIn.contains(candidate)) {
                account = candidate;
                break;
            }
        }
        if (account == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("no Google account to offer")));
            return;
        }
        signedIn.add(account);
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID, account);
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN,
                idToken(account, requestData.getString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID)));
        GetCredentialResponse response = new GetCredentialResponse(new CustomCredential(option.getType(), data));
        executor.execute(() -> callback.onResult(response));
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        signedIn.clear();
        executor.execute(() -> callback.onResult(null));
    }

    /** An unsigned JSON Web Token naming the account and the server it is meant for. */
    private static String idToken(String account, String serverClientId) {
        return base64Url("{\"alg\":\"none\"}") + "." + base64Url("{\"aud\":\"" + serverClientId + "\",\"email\":\"" + account + "\"}") + ".";
    }

    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
