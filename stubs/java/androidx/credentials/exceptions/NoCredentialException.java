// Part of the stand-in for the Credential Manager (androidx.credentials, a sign-in service; see CredentialManager).
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public static final String TYPE_NO_CREDENTIAL = "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL";

    public NoCredentialException(String message) {
        super(TYPE_NO_CREDENTIAL, message);
    }
}
