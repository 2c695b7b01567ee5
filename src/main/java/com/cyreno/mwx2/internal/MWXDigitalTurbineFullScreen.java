/*
 * Loads and shows an Inneractive full-screen ad from a bid payload, as a rewarded or an
 * interstitial spot depending on the inherited rewarded flag. processPayload builds one fullscreen
 * unit controller with a video content controller, attaches it to a newly created spot and calls
 * loadAd. The spot's request listener records the load time and reports loadSuccess or loadError
 * to the base class. display shows the shared unit controller only while that load time is recent,
 * and this object receives the reward, click and dismiss events. Spots are destroyed and nulled on
 * load failure, dismissal or cleanup, so a later path finds null and skips destroy.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

public class MWXDigitalTurbineFullScreen extends MWXFullScreenBidder implements
    InneractiveFullscreenAdEventsListenerWithImpressionData,
    VideoContentListener,
    InneractiveFullScreenAdRewardedListener,
    InneractiveAdViewEventsListener
{
    /**
     * Wall-clock time of the last successful load in milliseconds; it stays 0 until a request
     * succeeds, which makes display refuse the ad.
     */
    private long adRequestTime;
    /**
     * A single unit controller is shared by whichever spot gets created; display calls show on it,
     * so processPayload must have run first.
     */
    private InneractiveFullscreenUnitController displayView;
    private InneractiveFullscreenVideoContentController videoContentController;
    /**
     * After processPayload only one of these two spots is non-null, chosen by rewarded.
     */
    private InneractiveAdSpot rewardedAdSpot;
    private InneractiveAdSpot interstitialAdSpot;


    @Override
    public boolean processPayload()
    {
        try
        {
            // Both spots are reset so that only the spot created below is tracked.
            rewardedAdSpot = null;
            interstitialAdSpot = null;
            displayView = new InneractiveFullscreenUnitController();
            // This object is registered as the listener for fullscreen events, rewards and video
            // content, so every SDK callback lands in the overrides below.
            displayView.setEventsListener(this);
            videoContentController = new InneractiveFullscreenVideoContentController();
            displayView.addContentController(videoContentController);
            displayView.setRewardedListener(this);
            videoContentController.setEventsListener(this);

            if (rewarded)
            {
                rewardedAdSpot = InneractiveAdSpotManager.get().createSpot();
                rewardedAdSpot.addUnitController(displayView);
                rewardedAdSpot.setRequestListener(
                    new InneractiveAdSpot.RequestListener() {
                        @Override
                        public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot)
                        {
                            // Storing the spot the SDK reports keeps display and cleanup pointing
                            // at the spot that succeeded.
                            rewardedAdSpot = inneractiveAdSpot;
                            // The time is set before loadSuccess because the listener might show
                            // the ad from inside that call, and display reads this value.
                            adRequestTime = System.currentTimeMillis();
                            loadSuccess();
                        }

                        @Override
                        public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode)
                        {
                            // The failed spot is destroyed and nulled so that cleanup or
                            // onAdDismissed will not destroy it again; the error code's text goes
                            // to the listener.
                            if (rewardedAdSpot != null) {
                                rewardedAdSpot.destroy();
                                rewardedAdSpot = null;
                            }
                            loadError(inneractiveErrorCode.toString());
                        }
                    }
                );
                // Loading starts only after the request listener is attached, so even a fast
                // result reaches the callbacks above.
                rewardedAdSpot.loadAd(payload);
            }
            else
            {
                interstitialAdSpot = InneractiveAdSpotManager.get().createSpot();
                interstitialAdSpot.addUnitController(displayView);
                interstitialAdSpot.setRequestListener(
                    new InneractiveAdSpot.RequestListener() {
                        @Override
                        public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot)
                        {
                            interstitialAdSpot = inneractiveAdSpot;
                            adRequestTime = System.currentTimeMillis();
                            loadSuccess();
                        }

                        @Override
                        public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode)
                        {
                            if (interstitialAdSpot != null) {
                                interstitialAdSpot.destroy();
                                interstitialAdSpot = null;
                            }
                            loadError(inneractiveErrorCode.toString());
                        }
                    }
                );
                interstitialAdSpot.loadAd(payload);
            }
            // true only means the request was issued; the outcome arrives later through
            // loadSuccess or loadError.
            return true;
        }
        catch (Throwable t)
        {
            // Any exception during setup is reported as false instead of reaching the caller.
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean display()
    {
        // Ads older than 58 minutes are discarded
        if ((System.currentTimeMillis() - adRequestTime) < 3480000L)
        {
            try
            {
                // show uses the activity passed to init.
                displayView.show(activity);
                return true;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                return false;
            }
        }
        else
        {
            Log.d("MWX2:MWXDigitalTurbineFullScreen:display", "TLL elapsed; discarding ad");
            return false;
        }
    }


    @Override
    public void cleanup()
    {
        // Whichever spot exists is destroyed and nulled, so a repeated call or a later
        // onAdDismissed does nothing to it.
        if (rewardedAdSpot != null) {
            rewardedAdSpot.destroy();
            rewardedAdSpot = null;
        }
        if (interstitialAdSpot != null) {
            interstitialAdSpot.destroy();
            interstitialAdSpot = null;
        }
    }


    @Override
    public void onAdRewarded(InneractiveAdSpot inneractiveAdSpot)
    {
        // Reward events count only for a rewarded load.
        if (rewarded)
            grantReward();
    }


    /**
     * Video progress, completion and player errors are accepted but unused; the reward comes only
     * through onAdRewarded.
     */
    @Override
    public void onProgress(int totalDurationMs, int positionMs)
    {
    }


    @Override
    public void onCompleted()
    {
    }


    @Override
    public void onPlayerError()
    {
    }


    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot)
    {
    }


    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot, ImpressionData impressionData)
    {
    }


    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot)
    {
        click();
    }


    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot)
    {
    }


    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot)
    {
    }


    /**
     * Display errors from the SDK are not forwarded, so the listener hears nothing of them.
     */
    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError)
    {
    }


    @Override
    public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot)
    {
    }


    @Override
    public void onAdResized(InneractiveAdSpot inneractiveAdSpot)
    {
    }


    @Override
    public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot)
    {
    }


    @Override
    public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
        // The spot is destroyed and nulled before dismiss notifies the listener.
        if (rewardedAdSpot != null) {
            rewardedAdSpot.destroy();
            rewardedAdSpot = null;
        }
        if (interstitialAdSpot != null) {
            interstitialAdSpot.destroy();
            interstitialAdSpot = null;
        }
        dismiss();
    }
}
