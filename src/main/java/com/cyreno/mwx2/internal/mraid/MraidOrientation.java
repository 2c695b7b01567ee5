/*
 * Maps MRAID forceOrientation strings to constants and back; forValue needs an exact,
 * case-sensitive match, so "Portrait" gives null.
 */
package com.cyreno.mwx2.internal.mraid;

/**
 * An MRAID forceOrientation value.
 */
public enum MraidOrientation {
    NONE("none"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");

    private final String value;

    MraidOrientation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for null or an unknown value.
     */
    public static MraidOrientation forValue(String value) {
        for (MraidOrientation orientation : values()) {
            // Equals runs on the constant's non-null value, so a null argument just matches
            // nothing.
            if (orientation.value.equals(value)) {
                return orientation;
            }
        }
        return null;
    }
}
