package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

/**
 * The host of the ad controller: gives it the activity and hears what the ads did.
 */
public interface MWActivity {
	Activity getActivity();

	boolean isSoundOn();

	void setNoStartStop();

	/** Classic house ads: how many there are, and per number its image id, URL, Kochava URL and backup URL. */
	int getMaxInternalAds();

	ArrayList<String> getInternalAdInfo(int adNum);

	int getInternalAdLayout();

	int getInternalAdLayoutId();

	int getInternalAdButton();

	void internalAdSkipAction(View view);

	void setCrashString(String string, String netName);

	void adWasDisplayed();

	void adDismissed();

	/** 0 when the reward was earned, 1 when it was not. */
	void adRewarded(int errorCode);

	void offerwallCredits(int credits, int total);

	void firstInterstitialLoaded();

	void onMWIDReceived(String mwid);
}
