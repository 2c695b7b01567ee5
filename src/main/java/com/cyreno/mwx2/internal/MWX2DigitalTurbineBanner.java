/*
 * Loads a Digital Turbine banner from a bid payload and binds it into the inherited banner
 * container. processPayload creates a view controller that listens for events, adds it to a new ad
 * spot, and registers a request listener before starting the load. On success the controller is
 * bound to the container and success is reported; on failure the spot is destroyed and the error
 * code is reported. Clicks are forwarded to the container, and clearBanner destroys the spot and
 * drops both references.
 */
package com.cyreno.mwx2.internal;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

public class MWX2DigitalTurbineBanner extends MWX2BannerBidder implements InneractiveAdViewEventsListener {

    private InneractiveAdViewUnitController bannerView;
    private InneractiveAdSpot bannerAdSpot;

    public MWX2DigitalTurbineBanner() {
        super();
    }

    public boolean processPayload() {
        try {
            bannerView = new InneractiveAdViewUnitController();
            // This object receives the display events, of which only clicks are acted on.
            bannerView.setEventsListener(this);

            // The controller must be added to the spot before loadAd so the loaded ad has a view
            // to bind to.
            bannerAdSpot = InneractiveAdSpotManager.get().createSpot();
            bannerAdSpot.addUnitController(bannerView);
            bannerAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                @Override
                public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                    // The field is replaced by the spot passed to the callback before the view is
                    // bound to the container.
                    bannerAdSpot = inneractiveAdSpot;
                    bannerView.bindView(banner);
                    banner.bidderLoaded();
                }

                @Override
                public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                    // Destroying and nulling the spot here means a later clearBanner has nothing
                    // left to destroy.
                    if (bannerAdSpot != null) {
                        bannerAdSpot.destroy();
                        bannerAdSpot = null;
                    }
                    banner.bidderError(inneractiveErrorCode.toString());
                }
            });
            // Loading is asynchronous; true means only that the request was started, and the
            // result arrives in the listener.
            bannerAdSpot.loadAd(payload);

            return true;

        } catch (Throwable err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * The controller reference is dropped even when destroying the spot throws.
     */
    public void clearBanner() {
        try {
            if (bannerAdSpot != null) {
                bannerAdSpot.destroy();
                bannerAdSpot = null;
            }
            bannerView = null;

        } catch (Throwable err) {
            err.printStackTrace();
            bannerView = null;
        }
    }

    // InneractiveAdViewEventsListener
    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
        // Clicks are the only display event forwarded to the container.
        banner.bidderClicked();
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {

    }

    @Override
    public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {

    }
}
