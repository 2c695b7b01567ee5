package com.cyreno.advertising;

/**
 * What the game hears from UnityAdControl; the game's C# side implements it.
 */
public interface UnityAdControlListener {
	void adParamsReady();

	void adBannerReady();

	void adDismissed();

	/** 0 when the reward was earned, 1 when it was not. */
	void adRewarded(int errorCode);

	void offerwallCredits(int credits, int total);

	void firstInterstitialLoaded();

	void adClick(String network, String adType, String clickUrl);

	void adCrashData(String netName, String crashString);

	void logEvent(String eventType, String json);

	void logAdData(String json);

	void onMWIDReceived(String mwid);

	/** Test mode: the outcome of requestAdFromSource. */
	void requestSuccess();

	void requestError();
}
