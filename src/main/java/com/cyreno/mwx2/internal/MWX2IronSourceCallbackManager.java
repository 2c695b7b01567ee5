/*
 * Routes ironSource demand-only interstitial and rewarded-video callbacks, which the SDK sends to
 * one global listener per ad type, to listeners registered per instance id. A static map holds the
 * registrations. Each callback looks up its id, casts the entry to the matching listener interface
 * and forwards the call. Events for ids with nothing registered are dropped. Callers register with
 * setListener before loading an instance and call removeListener when they no longer want its
 * events.
 */
package com.cyreno.mwx2.internal;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.HashMap;

public class MWX2IronSourceCallbackManager implements ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {
    /**
     * The map is shared by every instance of this class. Values are typed Object so one map can
     * hold both listener kinds. Whatever is stored under an id must implement the interface of the
     * events that id receives, otherwise the cast in the callback throws ClassCastException.
     */
    private final static HashMap<String, Object> listeners = new HashMap<>();
    private static MWX2IronSourceCallbackManager instance = null;

    /**
     * Creates the shared instance on first use; that construction is what first registers it with
     * the SDK.
     */
    public static MWX2IronSourceCallbackManager getInstance() {
        if (instance == null) {
            instance = new MWX2IronSourceCallbackManager();
        }
        return instance;
    }

    /**
     * Constructing any instance installs it as the SDK's global interstitial and rewarded-video
     * listener, replacing whatever was set before. Because the map is static, any installed
     * instance forwards to the same registrations.
     */
    public MWX2IronSourceCallbackManager() {
        IronSource.setISDemandOnlyInterstitialListener(this);
        IronSource.setISDemandOnlyRewardedVideoListener(this);
    }

    public void setListener(String instanceId, Object listener) {
        // Installs this object again on every registration, so routing is restored before a new
        // load even if another global listener was set on the SDK since construction.
        IronSource.setISDemandOnlyInterstitialListener(this);
        IronSource.setISDemandOnlyRewardedVideoListener(this);
        // A null or empty id or a null listener is ignored without error; registering an id that
        // is already present replaces its earlier listener.
        if (instanceId != null && !instanceId.isEmpty() && listener != null) {
            listeners.put(instanceId, listener);
        }
    }

    public void removeListener(String instanceId) {
        // Removing an id that was never registered leaves the map unchanged.
        if (instanceId != null && !instanceId.isEmpty()) {
            listeners.remove(instanceId);
        }
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        // For example, if "a1" was registered and later removed, a ready event for "a1" finds null
        // here and is dropped.
        final ISDemandOnlyInterstitialListener l = (ISDemandOnlyInterstitialListener) listeners.get(instanceId);
        if (l != null) {
            l.onInterstitialAdReady(instanceId);
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        // The SDK error is passed through unchanged along with the id.
        final ISDemandOnlyInterstitialListener l = (ISDemandOnlyInterstitialListener) listeners.get(instanceId);
        if (l != null) {
            l.onInterstitialAdLoadFailed(instanceId, ironSourceError);
        }
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
        final ISDemandOnlyInterstitialListener l = (ISDemandOnlyInterstitialListener) listeners.get(instanceId);
        if (l != null) {
            l.onInterstitialAdOpened(instanceId);
        }
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        final ISDemandOnlyInterstitialListener l = (ISDemandOnlyInterstitialListener) listeners.get(instanceId);
        if (l != null) {
            l.onInterstitialAdShowFailed(instanceId, ironSourceError);
        }
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        final ISDemandOnlyInterstitialListener l = (ISDemandOnlyInterstitialListener) listeners.get(instanceId);
        if (l != null) {
            l.onInterstitialAdClicked(instanceId);
        }
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        final ISDemandOnlyInterstitialListener l = (ISDemandOnlyInterstitialListener) listeners.get(instanceId);
        if (l != null) {
            l.onInterstitialAdClosed(instanceId);
        }
    }

    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        // Rewarded events look up the same map as interstitials, so a rewarded id must be
        // registered with a rewarded-video listener.
        final ISDemandOnlyRewardedVideoListener l = (ISDemandOnlyRewardedVideoListener) listeners.get(instanceId);
        if (l != null) {
            l.onRewardedVideoAdLoadSuccess(instanceId);
        }
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        final ISDemandOnlyRewardedVideoListener l = (ISDemandOnlyRewardedVideoListener) listeners.get(instanceId);
        if (l != null) {
            l.onRewardedVideoAdLoadFailed(instanceId, ironSourceError);
        }
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        final ISDemandOnlyRewardedVideoListener l = (ISDemandOnlyRewardedVideoListener) listeners.get(instanceId);
        if (l != null) {
            l.onRewardedVideoAdOpened(instanceId);
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        final ISDemandOnlyRewardedVideoListener l = (ISDemandOnlyRewardedVideoListener) listeners.get(instanceId);
        if (l != null) {
            l.onRewardedVideoAdShowFailed(instanceId, ironSourceError);
        }
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        final ISDemandOnlyRewardedVideoListener l = (ISDemandOnlyRewardedVideoListener) listeners.get(instanceId);
        if (l != null) {
            l.onRewardedVideoAdClicked(instanceId);
        }
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        // A reward that arrives after removeListener for its id is not delivered to anyone.
        final ISDemandOnlyRewardedVideoListener l = (ISDemandOnlyRewardedVideoListener) listeners.get(instanceId);
        if (l != null) {
            l.onRewardedVideoAdRewarded(instanceId);
        }
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        // A close event is forwarded like the rest; the entry stays registered until
        // removeListener is called.
        final ISDemandOnlyRewardedVideoListener l = (ISDemandOnlyRewardedVideoListener) listeners.get(instanceId);
        if (l != null) {
            l.onRewardedVideoAdClosed(instanceId);
        }
    }
}
