// Stand-in for Digital Turbine Marketplace / Fyber (com.fyber:marketplace-sdk 8.x, an AAR not served here):
// a banner unit. bindView puts its View (field c) into the given layout and reports the impression;
// unbindView takes it out.
package com.fyber.inneractive.sdk.external;

import android.view.ViewGroup;
import android.widget.FrameLayout;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    /** The banner's View, made by the first bindView. */
    public ViewGroup c;
    private InneractiveAdViewEventsListener events;

    public void setEventsListener(InneractiveAdViewEventsListener listener) {
        events = listener;
    }

    public void bindView(ViewGroup parent) {
        if (c == null) {
            c = new FrameLayout(parent.getContext());
        }
        if (c.getParent() == null) {
            parent.addView(c);
        }
        InneractiveAdViewEventsListener e = events;
        InneractiveAdSpot s = spot;
        if (e != null) {
            InneractiveAdManager.post(() -> e.onAdImpression(s));
        }
    }

    public void unbindView(ViewGroup parent) {
        if (c != null) {
            parent.removeView(c);
        }
    }

    public void destroy() {
        events = null;
        c = null;
    }
}
