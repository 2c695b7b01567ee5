/*
 * Holds one native ad request: the layout and view resource IDs it was built with, plus status
 * flags that the display path updates. A request is made through either constructor or the nested
 * Builder, and the protected adapter, MWX2 object and activity fields are filled in by other code
 * in this package. Impression and click callbacks set shown and clicked. readyToDisplayNativeAd
 * and clickOnUIThread forward display and click events to whichever of the adapter and the MWX2
 * object is present, and displayFinished reports the click state and finishes the request through
 * the adapter once.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.Native;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

public class ACNativeAdRequest {

    /**
     * Resource IDs of the layout and its child views; any ID the Builder never sets stays 0.
     */
    private int layoutId;
    private int titleId;
    private int textId;
    private int callToActionId;
    protected int mainImageId;
    private int iconImageId;
    private int privacyInformationIconImageId;

    /**
     * Guards displayFinished so that the adapter is notified at most once per request.
     */
    protected boolean finished;

    /**
     * Public status flags; onImpression sets shown and onClick sets clicked, which displayFinished
     * later reports as 1 or 0.
     */
    public boolean ready;
    public boolean shown;
    public boolean clicked;
    public boolean error;
    public String adNetwork;

    /**
     * Either may be null, and each method here that uses them checks for null first.
     */
    protected MWAdNetAdapter nativeAdapter;
    protected Native nativeAdMWX2;
    /**
     * Must be set before clickOnUIThread is called, because the click is posted through it.
     */
    protected Activity activity;

    public final void displayFinished() {
        // Record the click state every time, but only finish the display once.
        if (clicked) {
            MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_NATIVE, 1);
        } else {
            MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
        }

        if (finished) {
            return; // don't try to close more than once
        }

        finished = true;
        if (nativeAdapter != null) {
            nativeAdapter.nativeDisplayFinished(this);
        }
    }

    public  void unityNativeAdReady() {
        // Delegates image loading to the shared UnityAdControl instance.
        UnityAdControl.instance.loadNativeImages();
    }

    public void onImpression(View adView) {
        shown = true;
    }

    public void onClick(View adView) {
        clicked = true;
    }

    /**
     * Falls back to the literal "Unknown" when no adapter is attached.
     */
    public String unityAdNetName() {
        if (nativeAdapter != null) {
            return nativeAdapter.netName;
        }
        return "Unknown";
    }

    public ACNativeAdRequest(int layoutId, int titleId, int textId, int callToActionId, int mainImageId, int iconImageId, int privacyInformationIconImageId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.textId = textId;
        this.callToActionId = callToActionId;
        this.mainImageId = mainImageId;
        this.iconImageId = iconImageId;
        this.privacyInformationIconImageId = privacyInformationIconImageId;
    }

    public void nativeAdReady() {}

    public void nativeAdError() {}

    /**
     * Always returns null, whatever parent is passed.
     */
    public final View getViewForDisplay(ViewGroup parent) {
        return null;
    }

    public ACNativeAdRequest(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    /**
     * Maps the case-sensitive names "Title", "Text" and "CallToAction" to the MWX2 object's texts.
     * Any other name is logged and gives null, so getNativeAdAttribute("title") returns null. An
     * empty string comes back when no MWX2 object is attached or a call throws, and a null name
     * counts as a throw.
     */
    protected String getNativeAdAttribute(String attribute)
    {
        String attrValue = "";
        try {
            if (nativeAdMWX2 != null) {
                if (attribute.equals("Title")) {
                    return nativeAdMWX2.getTitleText();
                } else if (attribute.equals("Text")) {
                    return nativeAdMWX2.getMainText();
                } else if (attribute.equals("CallToAction")) {
                    return nativeAdMWX2.getCallToActionText();
                } else {
                    Log.d("ACNativeAdRequest", "Unknown native attribute: " + attribute);
                    return null;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return attrValue;
    }

    protected void readyToDisplayNativeAd()
    {
        try {
            if(nativeAdapter != null) {
                // One catch covers the whole block, so if any step throws, the later steps are
                // skipped, including the MWX2 impression.
                nativeAdapter.displayTime = System.currentTimeMillis();
                MWAdNetController._instance.storeLastNativeAdNet(nativeAdapter.netName);
                nativeAdapter.controller.handleRevenueTracking(MWAdNetController.AdTypes.NATIVE, nativeAdapter.getNativePrice());
            }
            if (nativeAdMWX2 != null) {
                nativeAdMWX2.impression();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Posts the click work to the UI thread and returns at once; exceptions inside the runnable
     * are printed, not thrown.
     */
    protected void clickOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The click event is sent only on the first click, because the adapter's
                    // clicked flag is set with it.
                    if(nativeAdapter != null && !nativeAdapter.clicked) {
                        nativeAdapter.controller.addSWClickEvent("native", nativeAdapter);
                        nativeAdapter.clicked = true;
                    }

                    if (nativeAdMWX2 != null) {
                        nativeAdMWX2.click();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Builder class for {@link ACNativeAdRequest} objects.
     */
    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int mainImageId;
        private int iconImageId;
        private int privacyInformationIconImageId;

        /**
         * The layout ID is the only required value and is fixed once the builder exists.
         */
        public Builder(int resourceId) {
            this.layoutId = resourceId;
        }
        /**
         * Each setter returns this builder, so calls chain, e.g. new
         * Builder(layout).titleId(t).textId(x).build().
         */
        public final Builder titleId(int resourceId) {
            this.titleId = resourceId;
            return this;
        }

        public final Builder textId(int resourceId) {
            this.textId = resourceId;
            return this;
        }

        public final Builder callToActionId(int resourceId) {
            this.callToActionId = resourceId;
            return this;
        }

        public final Builder mainImageId(int resourceId) {
            this.mainImageId = resourceId;
            return this;
        }

        public final Builder iconImageId(int resourceId) {
            this.iconImageId = resourceId;
            return this;
        }

        public final Builder privacyInformationIconImageId(int resourceId) {
            this.privacyInformationIconImageId = resourceId;
            return this;
        }

        /**
         * Returns a new request on each call, copying the builder's current values.
         */
        public final ACNativeAdRequest build() {
            return new ACNativeAdRequest(this);
        }
    }

    protected void createViewBinderMoPub() {
    }
}
