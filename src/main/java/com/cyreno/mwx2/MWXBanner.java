/*
 * Declares the public contract for a banner ad view. It is a FrameLayout subclass whose static
 * getBanner factories hand creation to the internal Banner class. Loading, precaching, refresh,
 * clicks and listener handling are abstract and left to the concrete subclass. The base class
 * itself only gathers bidder info for that subclass to read.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;

import java.util.ArrayList;
import java.util.Map;

public abstract class MWXBanner extends FrameLayout
{
    public Activity activity;
    public int width;
    public int  height;
    /**
     * Created lazily by addBidderInfo, so it stays null until the first entry is added, and
     * subclasses reading it must allow for null.
     */
    protected ArrayList<MWXBidderInfo> bidderInfo;

    public MWXBanner(final Context context) {
        super(context);
    }

    public MWXBanner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MWXBanner(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MWXBanner(final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static MWXBanner getBanner(final Context context, final String placement, final int width, final Map<String, String> keywords)
    {
        return Banner.getBanner(context, placement, width, keywords);
    }

    /**
     * Only the group's context is used, and the banner is not added to the group here.
     */
    public static MWXBanner getBanner(final ViewGroup group, final String placement, final int width, final Map<String, String> keywords)
    {
        return Banner.getBanner(group.getContext(), placement, width, keywords);
    }

    /**
     * Passes null keywords to the four-argument overload, which forwards them unchanged to
     * Banner.getBanner.
     */
    public static MWXBanner getBanner(final Context context, final String placement, final int width)
    {
        return getBanner(context, placement, width, null);
    }
    public static MWXBanner getBanner(final ViewGroup group, final String placement, final int width)
    {
        return getBanner(group.getContext(), placement, width, null);
    }

    public abstract void loadAd();
    public abstract void loadAd(final Map<String, String> keywords);
    public abstract void loadAdPayload(final String adPayload);
    public abstract String getMWXRequestID();
    public abstract void setListener(final MWXBannerListener listener);
    public abstract void setAutoRefreshInterval(final int interval);
    public abstract void setHostname(final String hostname);
    public abstract AdResponse getAdResponse();

    // Precache
    public abstract void precacheAd();
    public abstract void precacheLoad();
    public abstract void clearBanner();
    public abstract void allowClicks();

    // Adds an MWXBidderInfo to the MWXBanner
    public void addBidderInfo(MWXBidderInfo info) {
        // The list is created on first use, and entries, including duplicates and nulls, are
        // appended as given in call order.
        if (bidderInfo == null) {
            bidderInfo = new ArrayList<>();
        }
        bidderInfo.add(info);
    }
}
