package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

/**
 * Events a controller reports to the ad that owns it. C is the controller type, so each ad
 * receives its own kind of controller.
 */
public interface MraidListener<C extends MraidViewController> {

    void onLoaded(C controller);

    void onFailed(C controller);

    /**
     * An mraid:// command the view does not handle itself, with its decoded arguments.
     */
    void onBridge(C controller, String command, Map<String, String> params);
}
