// Stand-in for Chartboost's cache error (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code { NO_AD_FOUND }

    private final Code code;

    public CacheError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CacheError: " + code;
    }
}
