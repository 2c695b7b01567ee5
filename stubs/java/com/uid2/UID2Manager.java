// Stand-in for the UID2 Android SDK (com.uid2:uid2-android-sdk, an AAR not served here):
// the identity manager. generateIdentity makes the advertising token from the email it is given (normalised,
// SHA-256, Base64) and answers on the main looper with the new identity status.
package com.uid2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.uid2.data.IdentityRequest;
import com.uid2.data.IdentityStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.Function;

public final class UID2Manager {
    private static UID2Manager instance;

    private volatile String advertisingToken;
    private volatile IdentityStatus status = IdentityStatus.NO_IDENTITY;

    private UID2Manager() {
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new UID2Manager();
        }
    }

    public static synchronized UID2Manager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("UID2Manager.init was not called");
        }
        return instance;
    }

    public void generateIdentity(IdentityRequest request, String subscriptionId, String publicKey,
            Function<IdentityStatus, ?> onResult) {
        String email = ((IdentityRequest.Email) request).email.trim().toLowerCase(Locale.ROOT);
        String token;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            token = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            advertisingToken = token;
            status = IdentityStatus.ESTABLISHED;
            onResult.apply(status);
        });
    }

    public String getAdvertisingToken() {
        return advertisingToken;
    }

    public IdentityStatus getCurrentIdentityStatus() {
        return status;
    }
}
