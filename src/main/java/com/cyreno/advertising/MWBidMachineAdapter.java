/*
 * Adapts the BidMachine SDK to the MWAdNetAdapter base so the controller can load and show
 * interstitial, rewarded and banner ads. adapterInit checks the configuration, and startNet
 * initializes the SDK once per process with privacy and targeting settings. request or a delayed
 * RequestTask then runs finishRequest, which builds a floor-priced auction request. The request
 * and ad listeners turn SDK callbacks into requestSuccess, requestError, adExpired and adDismissed
 * calls on the base class. The field info holds the auction result of the current ad and drives
 * every price and event getter. The refreshing flag is carried across these callbacks and cleared
 * by whichever load or failure callback ends a refresh.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.bidmachine.BidMachine;
import io.bidmachine.PriceFloorParams;
import io.bidmachine.TargetingParams;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.banner.BannerView;
import io.bidmachine.banner.SimpleBannerListener;
import io.bidmachine.interstitial.InterstitialAd;
import io.bidmachine.interstitial.InterstitialListener;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.rewarded.RewardedAd;
import io.bidmachine.rewarded.RewardedRequest;
import io.bidmachine.rewarded.SimpleRewardedListener;
import io.bidmachine.utils.BMError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The class is its own InterstitialListener, so interstitial events arrive in the onAd* methods
 * below. Rewarded ads and banners use anonymous listeners instead.
 */
public class MWBidMachineAdapter extends MWAdNetAdapter implements InterstitialListener {

    private InterstitialAd interstitialAd;
    /**
     * Auction result of the most recently loaded ad; null means no priced ad is held. It is
     * cleared at the start of each request and whenever an ad is discarded by refresh.
     */
    private AuctionResult info;
    private InterstitialRequest interstitialRequest;
    private BannerView displayView;
    /**
     * Set by display and cleared on close or show failure. Show-failure callbacks report a display
     * error only while it is set.
     */
    private boolean displaying;
    /**
     * Lets the anonymous listeners pass the adapter itself where this would refer to the listener.
     */
    private MWBidMachineAdapter instance;
    /**
     * Holds whatever info contained just before the latest banner loaded. addInfoToEvent prefers
     * it for banners, and clearBanner resets it.
     */
    private AuctionResult bannerInfo;
    /**
     * Counts banner load failures since adapterInit. Once it exceeds attempts, the adapter
     * disables itself.
     */
    private int bannerErrors;
    /**
     * Banner currently loading or loaded but not yet handed out. getBannerView moves it into
     * displayView.
     */
    private BannerView bannerView;
    private BannerRequest bannerRequest;
	/**
	 * Records a reward that arrived before the rewarded ad was dismissed, so that onAdClosed can
	 * deliver it after adDismissed.
	 */
	private boolean bmReward;
	private RewardedAd rewardedAd;
	private RewardedRequest rewardedRequest;
	/**
	 * Static, so SDK initialization and targeting run only once however many adapter instances
	 * call startNet.
	 */
	protected static boolean bmInitialized;

    @Override
    public void adapterInit(JSONObject object) {
        instance = this;
        netName = "BidMachine";
        // The placement ID reported to the base class is the same value as the network ID.
        tdPlacementID = netID;

        // A missing app URL makes the adapter unusable, because startNet passes it to the SDK as
        // the store URL.
        if (controller.appURL == null || controller.appURL.length() == 0) {
            unusable = true;
            controller.logConfigError("appurl must be configured in the Options section source=" + sourceName);
        }
        // Values above 1 are only logged and not rejected; refresh does nothing for any value
        // other than 1.
        if (refreshOpt > 1)
            controller.logConfigError("BidMachine only supports a refresh value of 1 source=" + sourceName);
        bannerErrors = 0;
    	}

    @Override
    public String getSDKVersion() {
        return "3.5.1";
    }

    @Override
    public boolean startNet() {
    	// Later calls return at once without reapplying privacy or targeting settings.
    	if (bmInitialized) {
    		return true;
    	}
        // Under GDPR, the consent string is passed only after consent is obtained. Otherwise the
        // US privacy string is used, but only when it has exactly four characters, the length of
        // that standard's format.
        if (controller.subjectToGDPR) {
            BidMachine.setSubjectToGDPR(true);
            if (controller.consentObtained) {
                BidMachine.setConsentConfig(true, controller.tcfString);
            }
        }
        else {
            String privacyString = controller.getCCPAPrivacyString();
            if (privacyString != null && privacyString.length() == 4) {
                BidMachine.setUSPrivacyString(privacyString);
            }
        }
        // Targeting is built and applied after initialize, using the same activity-level SDK
        // state.
        BidMachine.initialize(activity, netID);
        TargetingParams targetingParams = new TargetingParams();
        targetingParams.setPaid(false);
        targetingParams.setStoreUrl(controller.appURL);
        targetingParams.setStoreCategory("games");
        // Five advertiser categories are blocked for every request; the list is fixed here rather
        // than read from configuration.
        targetingParams.addBlockedAdvertiserIABCategory("IAB7-39");
        targetingParams.addBlockedAdvertiserIABCategory("IAB11");
        targetingParams.addBlockedAdvertiserIABCategory("IAB23");
        targetingParams.addBlockedAdvertiserIABCategory("IAB25");
        targetingParams.addBlockedAdvertiserIABCategory("IAB26");
        BidMachine.setTargetingParams(targetingParams);
		// The flag is set only after every step above succeeds, so an exception leaves it false
		// and the next startNet call tries again.
		bmInitialized = true;
        return true;
    }

    public String getAdResponseInfo() {
        if (info == null) {
            return null;
        }
        return info.toString();
    }

    public boolean supportsBidder() {
        return true;
    }

    /**
     * Temporarily swaps info for bannerInfo when banners is set and bannerInfo exists, then
     * restores the saved value at the end. If info is null, the early return is safe because no
     * swap happened. Only the first ad domain is reported; for example, domains a.com and b.com
     * give advertiser a.com.
     */
    public void addInfoToEvent(HashMap<String, Object> event) {
        AuctionResult holdinfo = info;
        if (banners && bannerInfo != null) {
            info = bannerInfo;
        }
        if (info == null) {
            return;
        }
        if (info.getAdDomains() != null && info.getAdDomains().length > 0) {
            event.put("advertiser", info.getAdDomains()[0]);
        }
        if (info.getDemandSource() != null) {
            event.put("bidder", info.getDemandSource());
        }
        event.put("price", (String.valueOf(info.getPrice())));
        info = holdinfo;
    }

    /**
     * Returns an empty string when nothing is known, while addomain returns null in the same case.
     */
    public String bidderName() {
        if (info != null && info.getDemandSource() != null) {
            return info.getDemandSource();
        }
        return "";
    }

    public String addomain() {
        if (info != null) {
            String[] addomain = info.getAdDomains();
            if (addomain != null && addomain.length > 0) {
                return addomain[0];
            }
        }
        return null;
    }

    /**
     * Price of the held auction result, whether or not the ad can still be shown; refresh uses it
     * to log the price of the ad it discards.
     */
    public double getRealPrice() {
        if (info == null) {
            return 0.0;
        }
        return info.getPrice();
    }

    /**
     * Three cases: with no auction result, the base class price is returned; with a result whose
     * ad is not ready, 0.0 is returned; otherwise the auction price is returned. isAdReady may
     * expire and destroy the ad as a side effect.
     */
    public double getAdPrice() {
        if (info == null) {
            return super.getAdPrice();
        }
        if (!isAdReady()) {
            return 0.0;
        }
        return info.getPrice();
    }

    private PriceFloorParams setupPricefloor(double price) {
        PriceFloorParams priceFloorParams = new PriceFloorParams();
        priceFloorParams.addPriceFloor(price);
        return priceFloorParams;
    }

    /**
     * Starts from the controller bid price and raises it to the highest active price among normal
     * tiers, the ready fastAd and the below-floor module. An exception keeps the highest value
     * found so far.
     */
    private double getBidFloor() {
        double floor = 0.0;
        try {
            floor = controller.getBidPrice();
            if (controller.tiers != null) {
                for (MWAdNetTier nextTier : controller.tiers) {
                    if (nextTier.isNormalTier()) {
                        double adPrice = nextTier.getActiveAdPrice();
                        if (adPrice > floor) {
                            floor = adPrice;
                        }
                    }
                }
            }
            // If the fastAd is ready, ask the adapter for its price
            if ((controller.fastAd != null) && controller.fastAd.isAdReady()) {
                double adPrice = controller.fastAd.getAdPrice();

                if (adPrice > floor) {
                    floor = adPrice;
                }
            }
            if (controller.belowFloorModule != null) {
                double adPrice = controller.belowFloorModule.getAdPrice();
                // A zero or negative below-floor price is ignored; a positive one replaces the
                // floor only when it is higher.
                if (adPrice > 0.0 && (floor == 0.0 || adPrice > floor)) {
                    floor = adPrice;
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        // If the configured priceFloor beats the computed floor, it is used with no margin.
        // Otherwise, with refreshOpt 1, the floor is raised by postBidMargin percent; for example,
        // 2.00 with a margin of 10 becomes 2.20. Without a margin, one cent is added, so 2.00
        // becomes 2.01.
        if (priceFloor > floor) {
            floor = priceFloor;
        }
        else if (postBidMargin > 0 && refreshOpt == 1) {
            floor += (((double) postBidMargin / 100.0) * floor);
        }
        else
            floor += 0.01;

        // A positive postbidFloor overrides every value computed above.
        if (postbidFloor > 0.0) {
            floor = postbidFloor;
        }
        return floor;
    }

    public void refresh() {
        log("refresh");

        // Only one refresh runs at a time; refreshing stays true until a load or failure callback
        // clears it.
        if (refreshing) {
            return;
        }

        // With no attempts left, the method returns before setting refreshing, so no refresh state
        // is left behind.
        if (attempts < 1) {
            log("no refresh attempts exceeded");
            return;
        }

        refreshing = true;

        if (refreshOpt == 1) {
            if (isAdReady()) {
                if (rewarded) {
                    controller.addSWExpirationEvent("rewarded", this, "AD_REFRESH");
                } else {
                    controller.addSWExpirationEvent("interstitial", this, "AD_REFRESH");
                }
                // The old price is read before info is cleared below; afterwards getRealPrice
                // would return 0.0.
                swRefreshOldPrice = getRealPrice();
                log("refresh discarding ad worth " + swRefreshOldPrice);

                if (rewarded) {
                    if (rewardedAd != null) {
                        rewardedAd.setListener(null);
                        rewardedAd.destroy();
                        rewardedAd = null;
                    }
                } else if (interstitialAd != null) {
                    // When bmwl is 1, the SDK is told that this interstitial lost, quoting the
                    // controller highest ad price and an empty winner name.
                    if (controller.bmwl == 1 && interstitialRequest != null) {
                        Double price = controller.highestAdPrice;
                        try {
                            interstitialRequest.notifyMediationLoss("", price);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // The listener is detached before destroy so the discarded ad cannot fire
                    // callbacks into this adapter.
                    interstitialAd.setListener(null);
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
                info = null;
                adExpired();
            }

            // refreshing is deliberately left true here, so the callbacks of the new request
            // record it as a software refresh.
            preRequest(activeTier);
            return;
        }
        // Reached only when refreshOpt is not 1, which undoes the flag set above.
        refreshing = false;
    }

    /**
     * Decides whether a won auction is worth loading. Loading is always allowed when postbidFloor
     * is positive, when BMFullCache is 0, or when there is no result. Otherwise the creative must
     * reach the highest active price, with BMFullCache 2 passing true to getHighest. For example,
     * a creative at 1.50 against an active 2.00 is rejected, and any price passes when the active
     * price is 0.0.
     */
    private boolean shouldLoadAd(AuctionResult result) {
        if (postbidFloor > 0.0) {
            return true;
        }
        if (controller.BMFullCache == 0) {
            return true;
        }

        //Only load if the creative price is at least the highest active ad price
        double creativePrice;
        if (result != null) {
            creativePrice = result.getPrice();
            double activePrice;

            if (controller.BMFullCache == 2) {
                activePrice = getHighest(true);
            } else {
                activePrice = getHighest(false);
            }
            return activePrice == 0.0 || creativePrice >= activePrice;
        }
        return true;
    }

    /**
     * The listener created here handles the auction stage only; ad load events then go to this
     * class through the listener set below.
     */
    private InterstitialRequest.Builder setupInterstitialRequest(double price) {
        InterstitialRequest.Builder requestBuilder;
        if (zoneID != null) {
            requestBuilder = new InterstitialRequest.Builder().setPriceFloorParams(setupPricefloor(price)).setPlacementId(zoneID);
        } else {
            requestBuilder = new InterstitialRequest.Builder().setPriceFloorParams(setupPricefloor(price));
        }

        requestBuilder.setListener(new InterstitialRequest.AdRequestListener() {
            @Override
            public void onRequestSuccess(InterstitialRequest request, AuctionResult auctionResult) {
                if (shouldLoadAd(auctionResult)) {
                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setListener(instance);
                    // Loads from the field rather than the callback argument. finishRequest
                    // assigns the field before calling request, so it is set by then.
                    interstitialAd.load(interstitialRequest);
                }
                else {
                    // A rejected bid ends a refresh the same way a failure does: swRefresh and
                    // requestInProgress are set and refreshing is cleared before requestError
                    // runs.
                    if (refreshing) {
                        swRefresh = true;
                        requestInProgress = true;
                        refreshing = false;
                    }
                    // The rejected price is visible only during requestError and cleared right
                    // after.
                    cacheRejectedPrice = String.valueOf(auctionResult.getPrice());
                    requestError();
                    cacheRejectedPrice = null;
                }
            }

            @Override
            public void onRequestFailed(InterstitialRequest interstitialRequest, BMError bmError) {
                log("onRequestFailed:" + bmError.getMessage());
                if (refreshing) {
                    swRefresh = true;
                    requestInProgress = true;
                    refreshing = false;
                }
                requestError();
            }

            @Override
            public void onRequestExpired(InterstitialRequest interstitialRequest) {
            }
        });
        return  requestBuilder;
    }

    /**
     * Unlike interstitials, a won rewarded auction is always loaded, with no shouldLoadAd check. A
     * new RewardedAd and listener are created for each successful request.
     */
    private RewardedRequest.Builder setupRewardedRequest(double price) {
        RewardedRequest.Builder requestBuilder;
        if (zoneID != null) {
            requestBuilder = new RewardedRequest.Builder().setPriceFloorParams(setupPricefloor(price)).setPlacementId(zoneID);
        } else {
            requestBuilder = new RewardedRequest.Builder().setPriceFloorParams(setupPricefloor(price));
        }

        requestBuilder.setListener(new RewardedRequest.AdRequestListener() {
            @Override
            public void onRequestSuccess(RewardedRequest request, AuctionResult auctionResult) {
                rewardedAd = new RewardedAd(activity);
                rewardedAd.setListener(new SimpleRewardedListener() {

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        if (rewardedRequest != null) {
                            // The auction result is read from the field set in finishRequest, and
                            // its creative ID becomes adID.
                            info = rewardedRequest.getAuctionResult();
                            adID = info.getCreativeId();
                        }
                        if (refreshing) {
                            swRefresh = true;
                            requestInProgress = true;
                            refreshing = false;
                        }
                        requestSuccess();
                    }

                    @Override
                    public void onAdLoadFailed(RewardedAd ad, BMError bmError) {
                        if (refreshing) {
                            swRefresh = true;
                            requestInProgress = true;
                            refreshing = false;
                        }
                        requestError();
                    }

                    @Override
                    public void onAdClosed(RewardedAd rewardedAd, boolean finished) {
                        // adDismissed runs before any deferred reward, so the reward is always
                        // reported after dismissal.
                        displaying = false;
                        adDismissed();
                        if (bmReward) {
                            adRewarded();
                            bmReward = false;
                        }
                    }

                    @Override
                    public void onAdRewarded(RewardedAd ad) {
                        // If the ad was already dismissed, the reward is reported now; otherwise
                        // it waits in bmReward for onAdClosed.
                        if (dismissed) {
                            adRewarded();
                        } else {
                            bmReward = true;
                        }
                    }

                    @Override
                    public void onAdShowFailed(RewardedAd rewardedAd, BMError bmError) {
                        log("onAdShowFailed");
                        // Failures while not displaying are only logged, and unlike interstitials
                        // the adapter is not disabled.
                        if (displaying) {
                            displaying = false;
                            adDismissed();
                            controller.addSWDisplayErrorEvent("rewarded", instance, bmError.getMessage());
                        }
                    }

                    @Override
                    public void onAdExpired(RewardedAd ad) {
                        log("onAdExpired");
                        // The field is already null if isAdReady or refresh discarded the ad and
                        // logged its expiration, so this guard avoids a second expiration event.
                        if (rewardedAd == null) {
                            return;
                        }
                        try {
                            controller.addSWExpirationEvent("rewarded", instance, "AD_EXPIRATION");

                            if (rewardedAd != null) {
                                rewardedAd.setListener(null);
                                rewardedAd.destroy();
                                rewardedAd = null;
                            }
                            adExpired();
                        } catch (Throwable t) {
                            rewardedAd = null;
                            t.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdClicked(RewardedAd ad) {
                        reportClick();
                    }
                });
                rewardedAd.load(rewardedRequest);
            }

            @Override
            public void onRequestFailed(RewardedRequest request, BMError bmError) {
                log("onRequestFailed:" + bmError.getMessage());
                if (refreshing) {
                    swRefresh = true;
                    requestInProgress = true;
                    refreshing = false;
            }
                requestError();
        }

            @Override
            public void onRequestExpired(RewardedRequest request) {
            }
        });
        return requestBuilder;
    }

    /**
     * Shared request path. It clears any pending reward and the old auction result, destroys the
     * previous ad, computes a floor and sends a new auction request. If the SDK is not
     * initialized, it reports an error and does not retry.
     */
    private void finishRequest() {
    	  bmReward = false;
          info = null;

          if (!BidMachine.isInitialized()) {
              requestMsg = "ERROR";
              requestMsgError = "SDK not init";
              requestError();
              return;
          }
          if (rewarded) {
              if (rewardedAd != null) {
            	  rewardedAd.setListener(null);
            	  rewardedAd.destroy();
            	  rewardedAd = null;
              }
              double nextPrice;
              if (activeTier != null) {
                  // The rewarded floor comes from the active tier when there is one; getBidFloor
                  // is never used for rewarded ads.
                  nextPrice = activeTier.getRewardedFloorForAdapter(this);
              } else {
                  nextPrice = priceFloor;
              }
              RewardedRequest.Builder requestBuilder = setupRewardedRequest(nextPrice);
              // The floor actually sent is recorded in swAdRequestFloor for the base class.
              swAdRequestFloor = nextPrice;

              if (zoneID != null) {
            	  rewardedRequest = requestBuilder.build();
              } else {
            	  rewardedRequest = requestBuilder.build();
              }
              rewardedRequest.request(activity);
          } else {
              if (interstitialAd != null) {
                  interstitialAd.setListener(null);
                  interstitialAd.destroy();
                  interstitialAd = null;
              }

              double price;
              // As a bidder, the request uses the higher of priceFloor and getBidFloor; for
              // example, 0.50 and 1.20 give a floor of 1.20.
              if (bidder) {
                  price = priceFloor;
                  double floor = getBidFloor();
                  if (floor > price) {
                      price = floor;
                  }
              } else {
                  price = priceFloor;
              }
              swAdRequestFloor = price;
              InterstitialRequest.Builder requestBuilder = setupInterstitialRequest(price);

              if (zoneID != null) {
                  interstitialRequest = requestBuilder.build();
              } else {
                  interstitialRequest = requestBuilder.build();
              }
              interstitialRequest.request(activity);
          }
    }

    /**
     * If the SDK is not ready yet, RequestTask is scheduled once, 2000 ms later, and true is still
     * returned. finishRequest then reports an error if the SDK is still not initialized.
     */
    public boolean request() {
        if (!BidMachine.isInitialized()) {
            controller.getHandler().postDelayed(RequestTask, 2000);
            return true;
        }

        displaying = false;
        finishRequest();
        return true;
    }

    private Runnable RequestTask = new Runnable() {
        public void run() {
            try {
                // Removes any other pending copy of this task so that duplicate delayed requests
                // do not run.
                controller.getHandler().removeCallbacks(RequestTask);
            } catch (Throwable t) {
            }

            try {
                finishRequest();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    public int supportsRVBidder() {
        return 1;
    }

    public boolean supportsPostbidMargins() {
        return true;
    }

    public boolean shouldCheckNetID() {
        return false;
    }

    /**
     * True because the rewarded listener calls adRewarded itself.
     */
    public boolean doesNotifyOfReward() {
        return true;
    }

    /**
     * Not a pure check: an expired ad is destroyed here, reported as AD_EXPIRATION and passed to
     * adExpired, and false is returned. Any exception also gives false.
     */
    public boolean isAdReady() {
        try {
            if (!BidMachine.isInitialized()) {
                return false;
            }

            if (rewarded) {
                if (rewardedAd == null) {
                    return false;
                }

                if (rewardedAd.isExpired()) {
                	rewardedAd.setListener(null);
                	rewardedAd.destroy();
                	rewardedAd = null;
                    // in case client doesn't find out about the expiration (normally happens via the listener)
                    controller.addSWExpirationEvent("rewarded", instance, "AD_EXPIRATION");
                    adExpired();
                    return false;
                }

                return rewardedAd.canShow();
            } else {
                if (interstitialAd == null) {
                    return false;
                }

                if (interstitialAd.isExpired()) {
                    interstitialAd.setListener(null);
                    interstitialAd.destroy();
                    interstitialAd = null;
                    controller.addSWExpirationEvent("interstitial", instance, "AD_EXPIRATION");
                    adExpired();
                    return false;
                }

                return interstitialAd.canShow();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public boolean display() {
        log("display()");

        // Readiness is checked first, so an expired ad is discarded instead of shown.
        if (!isAdReady()) {
            return false;
        }
        controller.setNoStartStop();
        controller.silenceForDSP(netName, null);
        displaying = true;

        if (rewarded) {
            rewardedAd.show();
        } else {
            // A mediation win is reported just before an interstitial is shown when bmwl is 1,
            // matching the loss reported in refresh.
            if (controller.bmwl == 1 && interstitialRequest != null) {
                try {
                    interstitialRequest.notifyMediationWin();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            interstitialAd.show();
        }
        return true;
    }

    public boolean supportsBanners() {
        return true;
    }

    /**
     * Hands the loaded banner to the caller. The view moves into displayView for clearBanner, and
     * bannerView becomes null so the next getBanner builds a new view.
     */
    public View getBannerView() {
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    /**
     * Chooses 728x90 on tablets and 320x50 otherwise, using only priceFloor as the floor. Returns
     * true once loading has started, and false if the SDK is not initialized or anything throws.
     */
    public boolean getBanner(Activity act) {
    	try {
            if (!BidMachine.isInitialized()) {
                return false;
            }

            if (controller.isTablet()) {
                if (zoneID != null) {
                    bannerRequest = new BannerRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setSize(BannerSize.Size_728x90).setPlacementId(zoneID).build();
                } else {
                    bannerRequest = new BannerRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setSize(BannerSize.Size_728x90).build();
                }
            } else {
                if (zoneID != null) {
                    bannerRequest = new BannerRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setSize(BannerSize.Size_320x50).setPlacementId(zoneID).build();
                } else {
                    bannerRequest = new BannerRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setSize(BannerSize.Size_320x50).build();
                }
            }

            bannerView = new BannerView(activity);
            bannerView.setListener(new SimpleBannerListener() {
                @Override
                public void onAdLoaded(BannerView view) {
                    // A load with no active tier is ignored. The view check uses the field, which
                    // becomes null once getBannerView has handed the banner out.
                    if (activeTier != null) {
                        if (bannerView == null) {
                            log("banerView is null");
                            return;
                        }
                        try {
                            // The previous info is kept in bannerInfo before info is replaced by
                            // the banner auction result.
                            bannerInfo = info;
                            info = bannerView.getAuctionResult();
                            adID = info.getCreativeId();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            info = null;
                        }
                        activeTier.bannerLoaded(instance);
                    }
                }

                @Override
                public void onAdLoadFailed(BannerView bannerView, BMError bmError) {
                    try {
                        bannerErrors++;
                        // With attempts at 3, for example, the fourth failure disables the
                        // adapter; the tier is still told about each failure.
                        if (bannerErrors > attempts) {
                            disableAdapter();
                        }
                        if (activeTier != null) {
                            activeTier.bannerLoadFailed(instance);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(BannerView bannerView) {
                    // Only the first click is reported for each displayed banner; clearBanner
                    // resets clicked.
                    if (!clicked) {
                        controller.addSWClickEvent("banner", instance);
                    }
                    clicked = true;
                }
            });
            bannerView.load(bannerRequest);
            return true;
        } catch (Throwable t) {
            log("Exception in getBanner");
            t.printStackTrace();
        }
    	return false;
    }

    public void clearBanner() {
        try {
            log("clearBanner");
            // Does nothing until a banner has been handed out. It then removes the banner from its
            // parent, destroys it, records the dismiss time and reports the display event.
            if (displayView != null) {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null) {
                    parent.removeView(displayView);
                }
                displayView.setListener(null);
                displayView.destroy();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
                bannerInfo = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        log("onAdLoaded");
        if (interstitialRequest != null) {
            // The auction result comes from the request that loaded this ad, which is the field
            // set in finishRequest.
            info = interstitialRequest.getAuctionResult();
            adID = info.getCreativeId();
        }

        // Ends a refresh: swRefresh and requestInProgress are set and refreshing is cleared before
        // requestSuccess runs.
        if (refreshing) {
            swRefresh = true;
            requestInProgress = true;
            refreshing = false;
            log("refresh obtained new ad worth " + getRealPrice());
        }
        requestSuccess();
    }

    @Override
    public void onAdLoadFailed(InterstitialAd interstitialAd, BMError bmError) {
        try {
            log("onAdLoadFailed:" + bmError.getMessage());

            if (refreshing) {
                swRefresh = true;
                requestInProgress = true;
                refreshing = false;
            }
            requestError();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onAdShown(InterstitialAd interstitialAd) {

    }

    @Override
    public void onAdImpression(InterstitialAd interstitialAd) {
    }

    @Override
    public void onAdClicked(InterstitialAd interstitialAd) {
        reportClick();
    }

    @Override
    public void onAdExpired(InterstitialAd ad) {
        log("onAdExpired");
        // Returns when the ad was already discarded and reported, for example by isAdReady.
        if (interstitialAd == null) {
            return;
        }
        try {
            if (interstitialAd != null) {
            	interstitialAd.setListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
            }

            controller.addSWExpirationEvent("interstitial", instance, "AD_EXPIRATION");
        } catch (Throwable t) {
        	interstitialAd = null;
            t.printStackTrace();
        }
        // Called even if destroying the ad threw, so the base class always learns of the
        // expiration.
        adExpired();
    }

    @Override
    public void onAdClosed(InterstitialAd interstitialAd, boolean finished) {
        displaying = false;
        adDismissed();
    }

    @Override
    public void onAdShowFailed(InterstitialAd interstitialAd, BMError bmError) {
        log("onAdShowFailed");
        if (displaying) {
            displaying = false;
            adDismissed();
            if (rewarded) {
                controller.addSWDisplayErrorEvent("rewarded", this, bmError.getMessage());
            } else {
                controller.addSWDisplayErrorEvent("interstitial", this, bmError.getMessage());
            }
        }
        // Any show failure disables the adapter, even one that happens while not displaying.
        disableAdapter();
    }
}
