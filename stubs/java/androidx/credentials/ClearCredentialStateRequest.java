// Part of the stand-in for the Credential Manager (androidx.credentials, a sign-in service; see CredentialManager).
package androidx.credentials;

public class ClearCredentialStateRequest {
}
