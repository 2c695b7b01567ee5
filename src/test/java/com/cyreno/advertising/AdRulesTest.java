/*
 * Builds MWAdNetController from the rules and bidder params served by ParamsEndpoints, with a
 * proxy MWActivity, and checks the rules the ad jobs rest on: tier order and backfill, country
 * floors and thresholds, weighted picks, bidder choice and fallback, session caps, the time
 * between ads and CCPA opt-out. Tests read and set package members directly and reach private ones
 * by reflection. State kept in the default shared preferences outlives a controller, so the CCPA
 * test clears or writes it between builds.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import standin.ParamsEndpoints;

/** The rules the ad jobs rest on, over the tiers and sources of stubs/params/rules.json (the device is in the US). */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    /** A controller built from the rules params for a plain host, once the params are in. */
    static MWAdNetController controller(String params, boolean consent, boolean gdpr) throws Exception {
        // The proxy hands back the real activity for getActivity, true for boolean methods, 0 for
        // int methods and null for the rest.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MWActivity host = (MWActivity) Proxy.newProxyInstance(AdRulesTest.class.getClassLoader(), new Class<?>[] {MWActivity.class},
                (proxy, method, args) -> method.getName().equals("getActivity") ? activity
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        AdControl2 adControl = new AdControl2(host, ParamsEndpoints.url(params), null, consent, gdpr);
        MWAdNetController controller = adControl.getController();
        // Up to 400 rounds: the sleep gives the params load real time, and idling the looper 25 ms
        // runs what it posted to the main thread, about 10 seconds of each at most.
        for (int i = 0; i < 400 && !controller.ready; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue("params loaded", controller.ready);
        return controller;
    }

    private static List<String> names(List<MWAdNetAdapter> adapters) {
        List<String> names = new ArrayList<>();
        for (MWAdNetAdapter a : adapters) names.add(a.sourceName);
        return names;
    }

    @Test
    public void tiersKeepTheirOrderAndBackfillAndDropThoseOutsideTheirGeoOrDevice() throws Exception {
        MWAdNetController c = controller("rules", true, false);
        List<String> tiers = new ArrayList<>();
        for (MWAdNetTier t : c.tiers) tiers.add(t.name);
        // Only First and Last remain, the others being outside their geo or device, and the order
        // from the params is kept.
        assertEquals(Arrays.asList("First", "Last"), tiers);
        assertEquals(Arrays.asList("Unity C"), names(c.tiers.get(0).backfill));
        assertEquals("rewarded tiers by priority", Arrays.asList("Main", "Bonus"), c.getRewardedTierNames());
    }

    @Test
    public void priceFloorsAndThresholdsFollowTheCountry() throws Exception {
        MWAdNetController c = controller("rules", true, false);
        // For the US, Unity A gets a floor of 1.25 while Unity B keeps none.
        assertEquals(1.25, c.getSourcesByName().get("Unity A").priceFloor, 0);
        assertEquals(0.0, c.getSourcesByName().get("Unity B").priceFloor, 0);
        assertEquals(3.0, c.tiers.get(1).getThresholdPrice(), 0);
    }

    @Test
    public void weightedPickGivesEachSourceItsShareOfRolls() throws Exception {
        MWAdNetTier first = controller("rules", true, false).tiers.get(0);
        Method pick = MWAdNetTier.class.getDeclaredMethod("findSourceByWeight");
        pick.setAccessible(true);
        String[] expected = {"Unity A", "Unity A", "Unity B", "Unity B"};
        // The expected names put the boundary between 69 and 70: rolls 0 to 69 pick Unity A, 70
        // and up pick Unity B.
        int[] rolls = {0, 69, 70, 99};
        for (int i = 0; i < rolls.length; i++) {
            int roll = rolls[i];
            // The replacement Random ignores the bound and returns the fixed roll, so each pick is
            // deterministic.
            first.rand = new Random() {
                @Override
                public int nextInt(int bound) {
                    return roll;
                }
            };
            assertEquals("roll " + roll, expected[i], ((MWAdNetAdapter) pick.invoke(first)).sourceName);
        }
    }

    @Test
    public void bidderTierPicksTheHighestReadyPrice() throws Exception {
        MWAdNetTier bids = controller("bidder", true, false).bidderTier;
        // Polls until the bidder tier has settled on the top price of 2.5.
        for (int i = 0; i < 400 && bids.getAdPrice() != 2.5; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertEquals(2.5, bids.getAdPrice(), 0);
        assertEquals("Unity High", bids.currentAdapter.sourceName);
    }

    @Test
    public void bidderTierShowsAReadyAdWhenItsWinnerIsNoLongerReady() throws Exception {
        MWAdNetController c = controller("bidder", true, false);
        MWAdNetTier bids = c.bidderTier;
        for (int i = 0; i < 400 && bids.getAdPrice() != 2.5; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        // With their floors at 0, Low and Mid both qualify as fallbacks when the winner drops out.
        c.getSourcesByName().get("Unity Low").priceFloor = 0;
        c.getSourcesByName().get("Unity Mid").priceFloor = 0;
        Field ready = MWUnityAdapter.class.getDeclaredField("adReady");
        ready.setAccessible(true);
        // Clears the private adReady flag of MWUnityAdapter by reflection.
        ready.set(bids.currentAdapter, false); // Unity High's ad is gone, its price stays on top
        assertTrue(bids.display());
        // Of the still-ready sources, Unity Mid is the one shown.
        assertEquals("Unity Mid", bids.lastSourceDisplayed.sourceName);
        ShadowLooper.idleMainLooper(); // the ad plays out, so no Unity source stays showing
    }

    @Test
    public void sessionCapEndsARewardedTier() throws Exception {
        MWAdNetTier bonus = controller("rules", true, false).retrieveRewardedTier("Bonus");
        // A single display is enough to reach Bonus's cap, so both availability and display return
        // false.
        bonus.displays = 1;
        assertFalse(bonus.isRewardedAdAvailable());
        assertFalse(bonus.displayRewardedAd());
    }

    @Test
    public void timeBetweenAdsCountsFromTheLastAd() throws Exception {
        MWAdNetController c = controller("rules", true, false);
        // SystemClock under Robolectric follows the looper clock, so idling six seconds below
        // takes the wait from 6 to 0.
        c.lastAdTime = SystemClock.uptimeMillis();
        assertFalse(c.isTimeForAd());
        assertEquals(6, c.getTimeTillNextAd());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(c.isTimeForAd());
        assertEquals(0, c.getTimeTillNextAd());
    }

    @Test
    public void ccpaStringsAndNoSaleSources() throws Exception {
        MWAdNetController gdpr = controller("rules", false, true);
        // Without consent under GDPR the privacy string stays 1--- even after opting out.
        assertEquals("1---", gdpr.getCCPAPrivacyString());
        gdpr.optOutCCPASaleOfData();
        assertEquals("1---", gdpr.getCCPAPrivacyString());

        // Clears the stored privacy string left by the previous controller so the next one starts
        // with none.
        android.preference.PreferenceManager.getDefaultSharedPreferences(gdpr.getActivity()).edit().clear().commit();
        MWAdNetController c = controller("rules", true, false);
        // A consenting US user starts as 1YNN; opting out then disables a nosale source such as
        // Unity B but leaves Unity A on.
        assertEquals("1YNN", c.getCCPAPrivacyString());
        c.optOutCCPASaleOfData();
        assertFalse("a nosale source leaves service", c.getSourcesByName().get("Unity B").enabled);
        assertTrue(c.getSourcesByName().get("Unity A").enabled);

        // Writing the string straight into preferences shows a controller reads it when built,
        // without any opt-out call.
        android.preference.PreferenceManager.getDefaultSharedPreferences(c.getActivity()).edit().putString("IABUSPrivacy_String", "1NYN").commit();
        assertFalse("so does one under a stored string whose opt-out flag is Y",
                controller("rules", true, false).getSourcesByName().get("Unity B").enabled);
    }
}
