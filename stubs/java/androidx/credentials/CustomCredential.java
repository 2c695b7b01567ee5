// Part of the stand-in for the Credential Manager (androidx.credentials, a sign-in service; see CredentialManager).
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
