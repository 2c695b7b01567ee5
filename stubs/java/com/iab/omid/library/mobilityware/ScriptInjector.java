// Stand-in for the IAB Open Measurement SDK (partner-namespaced omsdk-android AAR, not on any public repository):
// puts the OM script into the ad's HTML, in a script tag at the start of <head> (or of the document).
package com.iab.omid.library.mobilityware;

import java.util.Locale;

public final class ScriptInjector {
    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        int head = html.toLowerCase(Locale.US).indexOf("<head");
        int at = head < 0 ? -1 : html.indexOf('>', head);
        return at < 0 ? tag + html : html.substring(0, at + 1) + tag + html.substring(at + 1);
    }
}
