package com.cyreno.mwx2;

/**
 * Why an ad request brought no ad: the response handlers hand it on through processError.
 */
public enum MWXErrorCode {
    NO_FILL("the ad server has no ad for this request"),
    SERVER_ERROR("the ad server could not be reached or answered with an error"),
    INTERNAL_ERROR("the request failed inside the SDK");

    private final String description;

    MWXErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
