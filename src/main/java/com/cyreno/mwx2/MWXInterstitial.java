/*
 * Declares the public contract for an interstitial ad. Static getInterstitial factories hand
 * creation to the internal Interstitial class. Abstract methods cover loading, showing, event
 * reporting and win or loss notices. The base class keeps only bidder info and postbid info for
 * its subclass, and keywords may be given as a map or as a JSON object string that is flattened
 * into a map first.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Interstitial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MWXInterstitial {

    /**
     * Holds whatever setPostbidInfo last stored, and is null until then.
     */
    protected JSONObject postbidInfo;
    protected ArrayList<MWXBidderInfo> bidderInfo;
    public long fcaStartTime;
    public boolean FCA;
    public Activity unityActivity;

    public static MWXInterstitial getInterstitial(final Context context, final String placement, final Map<String, String> keywords)
    {
        return Interstitial.getInterstitial(context, placement, keywords);
    }

    /**
     * Parses keywords as a JSON object and copies each top-level key using getString, which turns
     * values into strings. So {"age":25,"tag":"x"} becomes age to "25" and tag to "x". Any
     * JSONException, such as input that is not an object, drops all keywords, and the request is
     * made with null instead.
     */
    public static MWXInterstitial getInterstitialWithKeywordsString(final Context context, final String placement, final String keywords)
    {
        try {
            final JSONObject jsonObject = new JSONObject(keywords);
            final Iterator<String> iterator = jsonObject.keys();
            final Map<String, String> keyValues = new HashMap<String, String>();

            while (iterator.hasNext()) {
                String key = iterator.next();
                keyValues.put(key, jsonObject.getString(key));
            }

            return Interstitial.getInterstitial(context, placement, keyValues);
        } catch (JSONException e) {
            // Nothing to do but fall through to the null set.
        }

        return Interstitial.getInterstitial(context, placement, null);
    }

    public static MWXInterstitial getInterstitial(final ViewGroup group, final String placement, final Map<String, String> keywords)
    {
        return Interstitial.getInterstitial(group.getContext(), placement, keywords);
    }

    public static MWXInterstitial getInterstitial(final Context context, final String placement)
    {
        return getInterstitial(context, placement, null);
    }

    public static MWXInterstitial getInterstitial(final ViewGroup group, final String placement)
    {
        return getInterstitial(group.getContext(), placement, null);
    }
    public abstract void loadAd();
    public abstract void loadAd(final Map<String, String> keywords);
    public abstract void setListener(final MWXInterstitialListener listener);
    public abstract void setHostname(final String hostname);
    public abstract boolean showAd();
    public abstract boolean isAdReady();
    public abstract String getMWXRequestID();
    public abstract AdResponse getAdResponse();


    public abstract void loadAdFromActivity(final Activity activity);

    /** @hide */
    public abstract void impression();

    /** @hide */
    public abstract void click();
    /** @hide */
    public abstract void dismissed();
    /** @hide */
    public abstract void fail(final String responseCode);

    public abstract void sendLoss(String lossCode);
    public abstract void sendWin(String clearPrice, String encryptedWinPrice);
    // Adds an MWXBidderInfo to the MWXInterstitial
    public void addBidderInfo(final MWXBidderInfo info) {
        // The list is created on first use, and entries are appended as given, with duplicates
        // kept.
        if (bidderInfo == null) {
            bidderInfo = new ArrayList<>();
        }
        bidderInfo.add(info);
    }
    /**
     * Sets the postbid info.
     */
    public void setPostbidInfo(final JSONObject pbjsonObject) {
        // Replaces any earlier value, and passing null clears it.
        postbidInfo = pbjsonObject;
    }

    /** @hide */
    public abstract void cleanup();

    /** @hide */
    public abstract boolean isBelowFloor();

    public abstract String getMinToWin();
}
