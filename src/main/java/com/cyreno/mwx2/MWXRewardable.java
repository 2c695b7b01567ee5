/*
 * Declares the public contract for a rewarded ad, shaped like the interstitial one. Static
 * factories hand creation to the internal Rewardable class. Abstract methods cover loading,
 * showing, precaching, payload loading and win or loss notices. The base class holds bidder and
 * postbid info for its subclass. Keywords may arrive as a map or as a JSON object string that is
 * flattened into a string map.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Rewardable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MWXRewardable {

    public Activity unityActivity;

    public static MWXRewardable getRewardable(final Context context, final String placement, final Map<String, String> keywords)
    {
        return Rewardable.getRewardable(context, placement, keywords);
    }

    /**
     * Unlike the other factories, this one is declared to return the internal Rewardable type.
     * Parsing matches MWXInterstitial: each top-level key becomes a string entry, and a malformed
     * string drops every keyword.
     */
    public static Rewardable getRewardableWithKeywordsString(final Context context, final String placement, final String keywords)
    {
        try {
            final JSONObject jsonObject = new JSONObject(keywords);
            final Iterator<String> iterator = jsonObject.keys();
            final Map<String, String> keyValues = new HashMap<String, String>();

            while (iterator.hasNext()) {
                String key = iterator.next();
                keyValues.put(key, jsonObject.getString(key));
            }
            return Rewardable.getRewardable(context, placement, keyValues);
        } catch (JSONException e) {
            // Nothing to do but fall through to the null set.
        }

        return Rewardable.getRewardable(context, placement, null);
    }

    public static MWXRewardable getRewardable(final ViewGroup group, final String placement, final Map<String, String> keywords)
    {
        return Rewardable.getRewardable(group.getContext(), placement, keywords);
    }

    public static MWXRewardable getRewardable(final Context context, final String placement)
    {
        return getRewardable(context, placement, null);
    }

    public static MWXRewardable getRewardable(final ViewGroup group, final String placement)
    {
        return getRewardable(group.getContext(), placement, null);
    }

    public abstract void loadAd();
    public abstract void loadAd(final Map<String, String> keywords);
    public abstract boolean isAdReady();
    public abstract void setListener(final MWXRewardableListener listener);
    public abstract void setHostname(final String hostname);
    public abstract boolean showAd();
    public abstract String getMWXRequestID();

    // Pre-caching logic supporting API:
    public abstract void loadAdFromActivity(final Activity activity);
    public abstract void cleanup();
    public abstract AdResponse getAdResponse();
    public abstract void loadAdPayload(final String adPayload);

    public abstract void sendLoss(String lossCode);
    public abstract void sendWin(String clearPrice, String encryptedWinPrice);

    public abstract String getMinToWin();

    /**
     * Null until the first addBidderInfo call creates it.
     */
    protected ArrayList<MWXBidderInfo> bidderInfo;
    // Adds an MWXBidderInfo to the MWXRewardable
    public void addBidderInfo(final MWXBidderInfo info) {
        if (bidderInfo == null) {
            bidderInfo = new ArrayList<>();
        }
        bidderInfo.add(info);
    }

    /**
     * Set only through setPostbidInfo, where a later call replaces the earlier object.
     */
    protected JSONObject postbidInfo;
    /**
     * Sets the postbid info.
     */
    public void setPostbidInfo(final JSONObject pbjsonObject) {
        postbidInfo = pbjsonObject;
    }
}
