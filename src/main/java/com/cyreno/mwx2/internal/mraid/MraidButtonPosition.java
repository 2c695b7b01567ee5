/*
 * Maps MRAID customClosePosition strings to constants and back: getValue gives the string, and
 * forValue scans the seven constants for an exact, case-sensitive match.
 */
package com.cyreno.mwx2.internal.mraid;

/**
 * An MRAID customClosePosition value.
 */
public enum MraidButtonPosition {
    TOP_LEFT("top-left"),
    TOP_RIGHT("top-right"),
    TOP_CENTER("top-center"),
    CENTER("center"),
    BOTTOM_LEFT("bottom-left"),
    BOTTOM_RIGHT("bottom-right"),
    BOTTOM_CENTER("bottom-center");

    private final String value;

    MraidButtonPosition(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for null or an unknown value.
     */
    public static MraidButtonPosition forValue(String value) {
        for (MraidButtonPosition position : values()) {
            // Calling equals on the constant's non-null value makes a null argument match nothing.
            if (position.value.equals(value)) {
                return position;
            }
        }
        return null;
    }
}
