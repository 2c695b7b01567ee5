package com.cyreno.mwx2.internal.mraid;

/**
 * The parts of the host screen an expanded banner hides and restores on collapse; the value is
 * each part's key in the saved states.
 */
public enum ScreenState {
    FULL_SCREEN_FLAG,
    FORCE_NOT_FULLSCREEN_FLAG,
    ACTION_BAR_ENABLED,
    SUPPORT_ACTION_BAR_ENABLED,
    TITLE_BAR_ENABLED,
    SYSTEM_UI_VISIBILITY;

    public int getValue() {
        return ordinal();
    }
}
