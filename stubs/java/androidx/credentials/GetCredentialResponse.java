// Part of the stand-in for the Credential Manager (androidx.credentials, a sign-in service; see CredentialManager).
package androidx.credentials;

public class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
