/*
 * Runs one parameterized test per params file, sixteen rows, each pairing a params name with the
 * network name expected back. Each run starts the game, loads and shows an interstitial and a
 * rewarded ad, then asks for a banner. For bid- rows it also reads, by reflection, the
 * fullScreenBidder behind the MWX2 interstitial and rewarded sources and checks its class name,
 * and it expects MWX2 rather than the network as the reported last network.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/**
 * Each network's adapter, as the tiers of its params file (stubs/params/&lt;network&gt;.json) use it, through
 * UnityAdControl; and each network's bid on the MWX2 ad server (bid-&lt;network&gt;.json), which that network's
 * MWX*FullScreen and MWX2*Banner classes render (Unity bids have no banner).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AdNetworksTest {
    /**
     * The first value, the params name, labels each run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> networks() {
        // The second value is the reported network for plain rows; for bid- rows it builds the
        // source names, such as "MWX2 Google Interstitial", and the renderer class name
        // MWXGoogleFullScreen.
        return Arrays.asList(new Object[][] {{"chartboost", "Chartboost"}, {"unity", "Unity"}, {"ironsource", "IronSource"},
                {"applovin", "AppLovin"}, {"max", "MAX"}, {"fan", "FAN"}, {"vungle", "Vungle"}, {"bidmachine", "BidMachine"},
                {"digitalturbine", "DigitalTurbine"}, {"bid-chartboost", "Chartboost"}, {"bid-fan", "FAN"}, {"bid-google", "Google"},
                {"bid-ironsource", "IronSource"}, {"bid-unity", "Unity"}, {"bid-vungle", "Vungle"}, {"bid-digitalturbine", "DigitalTurbine"}});
    }

    private final String params;
    private final String network;

    public AdNetworksTest(String params, String network) {
        this.params = params;
        this.network = network;
    }

    @Test
    public void theTiersShowTheNetworksInterstitialRewardedAdAndBanner() throws Exception {
        AdGame game = new AdGame();
        UnityAdControl ads = game.start(params);
        ads.activateRewardedAd();
        game.await(() -> ads.isInterstitialReady() && ads.isRewardedAdAvailable());
        boolean bid = params.startsWith("bid-");
        if (bid) {
            MWAdNetController controller = MWAdNetController._instance;
            // Reads the private interstitial field declared on MWMWX2Adapter, then the
            // fullScreenBidder declared on Interstitial; the rewarded path does the same through
            // rewardedAd and Rewardable.
            Object interstitial = AdGame.field(controller.getSourcesByName().get("MWX2 " + network + " Interstitial"), MWMWX2Adapter.class, "interstitial");
            Object rewarded = AdGame.field(controller.getSourcesByName().get("MWX2 " + network + " RWD"), MWMWX2Adapter.class, "rewardedAd");
            String renderer = "MWX" + network + "FullScreen";
            assertEquals(renderer, AdGame.field(interstitial, Interstitial.class, "fullScreenBidder").getClass().getSimpleName());
            assertEquals(renderer, AdGame.field(rewarded, Rewardable.class, "fullScreenBidder").getClass().getSimpleName());
        }
        assertTrue(ads.displayAd("level_end"));
        game.await(() -> game.heard.contains("adDismissed"));
        // A bid ad is shown by an MWX2 source, so MWX2 is the name reported.
        assertEquals(bid ? "MWX2" : network, ads.getLastDisplayAdNetworkName());
        assertTrue(ads.displayRewardedAd("bonus"));
        game.await(() -> game.heard.contains("adRewarded:0"));
        assertEquals(bid ? "MWX2" : network, ads.getLastRewardedAdNetworkName());
        // Only the bid-unity row skips the banner step.
        if (!params.equals("bid-unity")) {
            ads.showBanner(5, "menu");
            game.await(() -> game.heard.contains("adBannerReady"));
        }
    }
}
