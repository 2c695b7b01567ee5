package com.cyreno.mwx2.internal.mraid;

/**
 * Where the ad sits; the identifier is the placement type the ad's script sees.
 */
public enum MraidPlacementType {
    INLINE("inline"),
    INTERSTITIAL("interstitial");

    private final String identifier;

    MraidPlacementType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
