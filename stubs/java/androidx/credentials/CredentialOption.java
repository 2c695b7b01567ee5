// Part of the stand-in for the Credential Manager (androidx.credentials, a sign-in service; see CredentialManager).
// An option names the type of credential asked for and carries the provider's request data.
package androidx.credentials;

import android.os.Bundle;

public abstract class CredentialOption {
    private final String type;
    private final Bundle requestData;

    protected CredentialOption(String type, Bundle requestData) {
        this.type = type;
        this.requestData = requestData;
    }

    public String getType() {
        return type;
    }

    public Bundle getRequestData() {
        return requestData;
    }
}
