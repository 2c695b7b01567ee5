// Part of the stand-in for Google Identity (googleid, the Google account provider of the Credential Manager stand-in; see androidx.credentials.CredentialManager).
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

public class GetSignInWithGoogleOption extends CredentialOption {
    public GetSignInWithGoogleOption(String serverClientId, String hostedDomainFilter, String nonce) {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, requestData(serverClientId, hostedDomainFilter, nonce));
    }

    private static Bundle requestData(String serverClientId, String hostedDomainFilter, String nonce) {
        Bundle requestData = new Bundle();
        requestData.putString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId);
        requestData.putString("hosted_domain_filter", hostedDomainFilter);
        requestData.putString("nonce", nonce);
        return requestData;
    }
}
