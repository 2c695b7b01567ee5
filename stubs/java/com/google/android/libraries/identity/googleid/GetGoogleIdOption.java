// Part of the stand-in for Google Identity (googleid, the Google account provider of the Credential Manager stand-in; see androidx.credentials.CredentialManager).
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    private GetGoogleIdOption(Bundle requestData) {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, requestData);
    }

    public static class Builder {
        private final Bundle requestData = new Bundle();

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            requestData.putBoolean(GoogleIdTokenCredential.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS, filterByAuthorizedAccounts);
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            requestData.putString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId);
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            requestData.putBoolean("auto_select_enabled", autoSelectEnabled);
            return this;
        }

        /**
         * This stub's build() checks nothing, unlike the real builder, which rejects a missing or
         * empty server client id.
         */
        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(new Bundle(requestData));
        }
    }
}
