// Stand-in for Chartboost's start error (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class StartError {
    public enum Code { }

    private final Code code;

    public StartError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "StartError: " + code;
    }
}
