// Stand-in for an AppLovin MAX error (com.applovin:applovin-sdk, not served here).
package com.applovin.mediation;

public class MaxError {
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
