package com.cyreno.mwx2.internal.mraid;

/**
 * The MRAID states; the identifier is the state name the ad's script sees.
 */
public enum MraidState {
    LOADING("loading"),
    DEFAULT("default"),
    EXPANDED("expanded"),
    RESIZED("resized"),
    HIDDEN("hidden");

    private final String identifier;

    MraidState(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
