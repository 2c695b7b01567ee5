/*
 * Loads and shows a Unity Ads full-screen ad from a bid payload, with a random object id tying the
 * show call to the load call. processPayload sets the payload as ad markup and the new id as
 * object id, then calls UnityAds.load with this object as the load listener. display shows the
 * same placement with the same id and this object as the show listener. Load, show-failure and
 * click events go to the base class, and completion grants the reward when earned and then
 * dismisses.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.UUID;

public class MWXUnityFullScreen extends MWXFullScreenBidder implements
        IUnityAdsLoadListener,
        IUnityAdsShowListener
{
    private String unityAdID;


    @Override
    public boolean processPayload() {
        try {
            // Each load gets a new UUID, and display reuses it so that it shows the ad loaded
            // here.
            unityAdID = UUID.randomUUID().toString();
            UnityAdsLoadOptions loadOptions = new UnityAdsLoadOptions();
            loadOptions.setAdMarkup(payload);
            loadOptions.setObjectId(unityAdID);
            UnityAds.load(placement, loadOptions, this);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean display() {
        try {
            UnityAdsShowOptions unityAdsShowOptions = new UnityAdsShowOptions();
            unityAdsShowOptions.setObjectId(unityAdID);
            // The qualified this names the outer instance, which also serves as the show listener.
            UnityAds.show(activity, placement, unityAdsShowOptions, MWXUnityFullScreen.this);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }


    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        loadSuccess();
    }


    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        Log.e("MWX2", "Unity load error = " + message);
        loadError("Unity " + message);
    }


    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        displayError(message);
    }


    @Override
    public void onUnityAdsShowStart(String placementId) {
    }


    @Override
    public void onUnityAdsShowClick(String placementId) {
        click();
    }


    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // The reward is granted only for a rewarded load that ended in the COMPLETED state; any
        // other state skips it, and dismiss follows in every case.
        if (rewarded && (state == UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
            grantReward();
        }
        dismiss();
    }
}
