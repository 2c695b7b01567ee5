package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.widget.LinearLayout;
import com.cyreno.mwes.mwes.MWCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback
{
	protected static long startTime = 0;
	protected static boolean tablet = false;

	public enum AdTypes
		{
			INTERSTITIAL,
			REWARDED,
			BANNER,
			NATIVE
		}

	protected Activity activity;
	protected MWActivity mwActivity;

	public
	static AdParams2    adParams;
	protected
	ArrayList<MWAdNetTier> tiers;
	protected MWAdNetAdapter           backupSource;
	protected MWAdNetAdapter           fastAd;
	protected MWAdNetBelowFloor        belowFloorModule;
	protected MWAdNetBidderTier        bidderTier;
	protected double                   secondHighestAdPrice;
	protected boolean                  adWasDisplayed;
	public    int                      adsShown;

	public           String   currentInternalURL;
	public           String   currentInternalKochavaURL;
	private          int      currentInternalImageID;
	public           String   backupInternalURL;
	public           String   deviceAdvertisingID;
	private          String   lastDisplayNet;
	protected        boolean  internalAdShowing;
	protected        boolean  internalVideoShowing;
	protected        boolean  internalVideoShown;
	private          long     internalDisplayTime;
	protected        long     lastAdTime;
	protected        long     lastAdTimeReward;
	private          int      internalAdNbr;
	private          int      internalVideoNbr;
	private          int      realAds;
	private          int      internalRewardedAds;
	private          boolean  internalClick;
	private          boolean  displayAdCalled;
	private          boolean  adBlock;
	private          boolean  adBlockCalled;
	private ArrayList<String> internalCreativeLandscape;
	private ArrayList<String> internalCreativeTabletLandscape;
	private ArrayList<String> internalVideoCreative;
	private ArrayList<String> internalVideoClickURL;
	private ArrayList<String> internalVideoKochavaURL;
	private ArrayList<String> internalVideoImpressionURL;
	private ArrayList<String> newInternalClickURL;
	private ArrayList<String> newInternalAltClickURL;
	private ArrayList<String> newInternalKochavaURL;
	private ArrayList<String> newInternalImpressionURL;
	private ArrayList<String> internalCreative;
	private ArrayList<String> internalCreativeTablet;

	private int demoAd;

	/**
	 * Returns true only when a higher-priced competitor was actually shown in place of thisTier.
	 * For example, tier 2.0, backup 3.0 and bidder 2.5 lead to displayBackup().
	 */
	private boolean overrideOnPrice(MWAdNetTier thisTier)
	{
		MWAdNetAdapter backupCPMSource = null;
		double         higherCPM       = 0.0;
		double         backupCPM;
		double         tierBidCPM      = 0.0;
		double         bidderHighCPM;
		double         backupHighCPM;

		// see if anybody bid higher
		if (backupSource != null)
		{
			// The backup is taken first; fastAd replaces it only with a strictly higher price, so
			// ties keep the earlier source.
			higherCPM = backupSource.getAdPrice();
			backupCPMSource = backupSource;
		}
		if (fastAd != null)
		{
			backupCPM = fastAd.getAdPrice();
			if (backupCPM > higherCPM)
			{
				higherCPM = backupCPM;
				backupCPMSource = fastAd;
			}
		}
		if (belowFloorModule != null)
		{
			backupCPM = belowFloorModule.getAdPrice();
			// The below-floor price counts only when positive. It replaces the current best only
			// when strictly higher.
			if (backupCPM > 0.0)
			{
				if (higherCPM > 0.0)
				{
					if (backupCPM > higherCPM)
					{
						higherCPM = backupCPM;
						backupCPMSource = belowFloorModule;
					}
				}
				else
				{
					higherCPM = backupCPM;
					backupCPMSource = belowFloorModule;
				}
			}
		}
		if (bidderTier != null)
		{
			tierBidCPM = bidderTier.getAdPrice();
		}
		if ((higherCPM == 0.0) && (tierBidCPM == 0.0))
		{
			return false;
		}

		// only one of these is non-zero: the bidder's price if it wins, otherwise the best backup price
		if (tierBidCPM > higherCPM)
		{
			higherCPM = tierBidCPM;
			bidderHighCPM = higherCPM;
			backupHighCPM = 0.0;
		}
		else
		{
			bidderHighCPM = 0.0;
			backupHighCPM = higherCPM;
		}

		double thisCPM = thisTier.getAdPrice();
		log("overrideOnPrice tierPrice=" + thisCPM + " highPrice=" + higherCPM);

		// An override needs both a competing price and a tier price above zero. A tier priced at
		// 0.0 is never overridden and is left for the caller to show.
		if ((higherCPM != 0.0) && (thisCPM != 0.0))
		{
			if (higherCPM > thisCPM)
			{
				if (bidderHighCPM > 0.0)
				{
					log("overrideOnPrice try bidder");
					addSWAuctionEvent(bidderTier.currentAdapter, thisTier.currentAdapter);
					boolean showResponse = bidderTier.display();
					if (showResponse)
					{
						if (bidderTier.lastSourceDisplayed == null)
						{
							lastDisplayNet = "ERROR";
						}
						else
						{
							lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
						}

					}
					// A failed bidder display returns false, so displayTiers still falls back to
					// this tier's own display.
					return showResponse;
				}
				else if (backupHighCPM > 0.0)
				{
					log("overrideOnPrice try backup");
					addSWAuctionEvent(backupCPMSource, thisTier.currentAdapter);

					if (backupCPMSource == belowFloorModule)
					{
						return displayBelowFloor();
					}

					if (backupCPMSource == fastAd)
					{
						return displayFastAd();
					}

					return displayBackup();
				}
			}
			else
			{
				// The tier wins when its price is equal or higher. Only the auction event is
				// recorded, and false is returned so the caller shows the tier itself.
				if (bidderHighCPM != 0.0)
				{
					addSWAuctionEvent(thisTier.currentAdapter, bidderTier.currentAdapter);
				}
				else if (backupHighCPM != 0.0)
				{
					addSWAuctionEvent(thisTier.currentAdapter, backupCPMSource);
				}
			}
		}

		return false;
	}

	private boolean displayBelowFloor()
	{
		if ((belowFloorModule != null) &&
			    belowFloorModule.preDisplay(null))
		{
			lastDisplayNet = belowFloorModule.netName;
			incNextSlot(AdTypes.INTERSTITIAL);
			return true;
		}
		return false;
	}

	private boolean displayTiers()
	{
		try
		{
			// Tiers are tried in list order, and the first ready tier that displays, directly or
			// by override, ends the search. Any exception yields false.
			if (tiers != null)
			{
				for (MWAdNetTier tier : tiers)
				{
					if (tier.isAdReadyToDisplay())
					{
						if (overrideOnPrice(tier))
						{
							return true;
						}
						else if(tier.display())
						{
							if(tier.lastSourceDisplayed == null)
							{
								lastDisplayNet = "ERROR";
							}
							else
							{
								lastDisplayNet = tier.lastSourceDisplayed.netName;
							}
							return true;
						}
					}
				}
			}
		}
		catch (Throwable throwable)
		{
		}

		return false;
	}

	private boolean fastAdOverride(double tierCPM)
	{
		if (fastAd != null)
		{
			double fastAdCPM = fastAd.getAdPrice();
			// fastAd takes over only with a strictly higher price than the bidder tier.
			if (fastAdCPM > tierCPM)
			{
				return displayFastAd();
			}
		}

		return false;
	}

	private boolean tryBidderTier()
	{
		if (bidderTier != null)
		{
			double tierCPM = bidderTier.getAdPrice();

			if (fastAdOverride(tierCPM))
			{
				return true;
			}
			else if(bidderTier.display())
			{
				if(bidderTier.lastSourceDisplayed == null)
				{
					lastDisplayNet = "ERROR";
				}
				else
				{
					lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps the best price strictly below highestPrice, so a price equal to the highest is never
	 * picked. For example, highest 5.0 with prices 5.0, 4.0, 3.0 gives 4.0. The result is 0.0 when
	 * nothing is lower. Only ready tiers count, but the backup sources count whatever their state.
	 * On an exception the previous value is kept.
	 */
	protected void findSecondHighest(double highestPrice)
	{
		double secAdPrice;

		try
		{
			double secondPrice = 0.0;

			if (tiers != null)
			{
				for (MWAdNetTier tier : tiers)
				{
					if (!tier.isAdReadyToDisplay())
					{
						continue;
					}

					secAdPrice = tier.getAdPrice();
					if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
					{
						secondPrice = secAdPrice;
					}
				}
			}

			if (backupSource != null)
			{
				secAdPrice = backupSource.getAdPrice();
				if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
				{
					secondPrice = secAdPrice;
				}
			}

			if (belowFloorModule != null)
			{
				secAdPrice = belowFloorModule.getAdPrice();
				if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
				{
					secondPrice = secAdPrice;
				}
			}

			if (fastAd != null)
			{
				secAdPrice = fastAd.getAdPrice();
				if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
				{
					secondPrice = secAdPrice;
				}
			}

			if ((bidderTier != null) && (bidderTier.otherSources != null))
			{
				for (MWAdNetAdapter source : bidderTier.otherSources)
				{
					secAdPrice = source.getAdPrice();
					if ((secAdPrice < highestPrice) && (secAdPrice > secondPrice))
					{
						secondPrice = secAdPrice;
					}
				}
			}

			secondHighestAdPrice = secondPrice;
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
		}
	}

	protected void handleRevenueTracking(AdTypes type, double revenue) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			String key = "ADS_DISPLAYED_" + type.name();
			String revKey = "ADS_REVENUE_" + type.name();
			
			int currentCount = prefs.getInt(key, 0);
			double currentRev = Double.longBitsToDouble(prefs.getLong(revKey, 0));
			
			editor.putInt(key, currentCount + 1);
			// Revenue is divided by 1000 per ad, so a price of 2.5 adds 0.0025. SharedPreferences
			// has no double type, so the sum is stored as raw long bits. A missing key gives bits
			// 0, which decode to 0.0.
			editor.putLong(revKey, Double.doubleToRawLongBits(currentRev + (revenue / 1000.0)));
			
			// Set first revenue date if not set
			if (prefs.getLong("FIRST_REVENUE_DATE", 0) == 0) {
				editor.putLong("FIRST_REVENUE_DATE", System.currentTimeMillis());
			}
			
			editor.apply();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public int getTotalAdsDisplayed(AdTypes type) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
			// A null type sums the counts of all AdTypes.
			if (type != null) {
				return prefs.getInt("ADS_DISPLAYED_" + type.name(), 0);
			} else {
				int total = 0;
				for (AdTypes at : AdTypes.values()) {
					total += prefs.getInt("ADS_DISPLAYED_" + at.name(), 0);
				}
				return total;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}

	public double getTotalAdsRevenue(AdTypes type) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
			// A null type sums the revenue of all AdTypes.
			if (type != null) {
				return Double.longBitsToDouble(prefs.getLong("ADS_REVENUE_" + type.name(), 0));
			} else {
				double total = 0;
				for (AdTypes at : AdTypes.values()) {
					total += Double.longBitsToDouble(prefs.getLong("ADS_REVENUE_" + at.name(), 0));
				}
				return total;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}

	private void switchOrientation(int newOrientation)
	{
		try
		{
			// Only the internal ad layout is reoriented, and only while it is showing.
			if (internalAdShowing)
			{
				LinearLayout bodyLayout = (LinearLayout) activity.findViewById(mwActivity.getInternalAdLayoutId());
				if (bodyLayout != null)
				{
					if (newOrientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						bodyLayout.setOrientation(LinearLayout.HORIZONTAL);
					}
					else
					{
						bodyLayout.setOrientation(LinearLayout.VERTICAL);
					}
				}
			}
		}
		catch (Throwable throwable) {}
	}

	/**
	 * Any failure reading the package list counts as not installed.
	 */
	private boolean isInstalled(String packageName)
	{
		try
		{
			PackageManager packageManager   = activity.getPackageManager();
			List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
			for (int i = 0; i < packageInfoList.size(); i++)
			{
				PackageInfo pi = packageInfoList.get(i);
				if (pi.packageName != null)
				{
					if (pi.packageName.equals(packageName))
					{
						return true;
					}
				}
			}
		}
		catch (Throwable throwable)
		{
		}
		return false;
	}

	private boolean isAdBLocking()
	{
		// The result is cached after the first call. The flag is set before the checks, so a
		// failed check is not retried.
		if (adBlockCalled)
		{
			return adBlock;
		}
		adBlockCalled = true;

		try
		{
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				// Any hosts line merely containing either name counts as blocking.
				if (line.contains("admob") || line.contains("mopub"))
				{
					adBlock = true;
					return true;
				}
			}
			bufferedReader.close();
		}
		catch (Throwable throwable)
		{
		}

		try
		{
			// Lenovo devices return false without scanning installed apps.
			if (Build.MANUFACTURER.equalsIgnoreCase("lenovo"))
			{
				// Lenovo devices are not checked for ad-blocking apps
				return false;
			}

			for (String appName : ADBLOCKEAPPS)
			{
				if (isInstalled(appName))
				{
					adBlock = true;
					return true;
				}
			}
		}
		catch (Throwable t)
		{
		}

		adBlock = false;
		return false;
	}

	private void addEventParams(HashMap<String, String> event)
	{
		// Slot is 1-based: the next ad after adsShown.
		event.put("Slot", String.valueOf(adsShown + 1));
		if (adParams.getCountry() != null)
		{
			event.put("Country", adParams.getCountry());
		}
		else
		{
			// "99" is sent when the country is unknown.
			event.put("Country", "99");
		}
		// Before the first ad, the seconds since startTime are sent in place of RealAds.
		if (adsShown > 0)
		{
			event.put("RealAds", String.valueOf(realAds));
		}
		else
		{
			event.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
		}

		event.put("AdBlock", String.valueOf(isAdBLocking()));

		event.put("Android", Build.VERSION.RELEASE);

		event.put("AdParams", adParams.status);
	}

	protected boolean getInternalInfo()
	{
		boolean gotIt = false;

		// Wraps the rotation back to the first internal ad once the maximum is reached.
		if (internalAdNbr >= mwActivity.getMaxInternalAds())
		{
			internalAdNbr = 0;
		}

		ArrayList<String> internalAdInfo = mwActivity.getInternalAdInfo(internalAdNbr);
		// An entry needs at least 4 items: image id, URL, Kochava URL, backup URL.
		if ((internalAdInfo != null) && (internalAdInfo.size() >= 4))
		{
			try
			{
				// Advanced before parsing, but a bad image id resets the rotation to 0.
				internalAdNbr++;

				currentInternalImageID = Integer.parseInt(internalAdInfo.get(0));
				currentInternalURL = internalAdInfo.get(1);
				currentInternalKochavaURL = internalAdInfo.get(2);
				backupInternalURL = internalAdInfo.get(3);

				gotIt = true;
			}
			catch (Throwable e)
			{
				internalAdNbr = 0;
			}
		}

		if (!gotIt)
		{
			internalAdNbr = 0;
		}

		return gotIt;
	}

	private boolean displayNewStyleInternalAd()
	{
		try
		{
			String creative = null;
			String clickurl = null;
			String lcreative = null;

			demoAd = 0;

			try
			{
				internalAdNbr = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE).getInt("internalAdNbr", 0);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}

			// The index is persisted across runs, so it is clamped in case the creative list
			// shrank. It is checked against internalCreative only; every other list read with this
			// index must be at least as long.
			if ((internalAdNbr >= internalCreative.size()) || (internalAdNbr < 0))
			{
				internalAdNbr = 0;
			}

			if (internalAdNbr < internalCreative.size())
			{
				clickurl = newInternalClickURL.get(internalAdNbr);

				currentInternalURL = clickurl;
			}

			if (tablet)
			{
				if (internalCreativeTablet.size() > 0)
				{
					creative = internalCreativeTablet.get(internalAdNbr);
				}
				if (internalCreativeTabletLandscape.size() > 0)
				{
					lcreative = internalCreativeTabletLandscape.get(internalAdNbr);
				}
			}
			else
			{
				if (internalCreative.size() > 0)
				{
					creative = internalCreative.get(internalAdNbr);
				}
				if (internalCreativeLandscape.size() > 0)
				{
					lcreative = internalCreativeLandscape.get(internalAdNbr);
				}
			}

			// When the tablet portrait creative is missing, the phone portrait creative is used.
			// When landscape is missing, it falls back to portrait.
			if ((creative == null) || (creative.isEmpty()))
			{
				creative = internalCreative.get(internalAdNbr);
			}

			if ((lcreative == null) || (lcreative.isEmpty()))
			{
				lcreative = creative;
			}

			if (clickurl == null)
			{
				log("no click url for internal ad");
				return false;
			}

			internalDisplayTime = System.currentTimeMillis();
			setNoStartStop();

			Intent internalAdIntent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
			internalAdIntent.putExtra("creative", creative);
			internalAdIntent.putExtra("lcreative", lcreative);
			internalAdIntent.putExtra("clickurl", clickurl);
			internalAdIntent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));
			internalAdIntent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));
			internalAdIntent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr));
			internalAdIntent.putExtra("advertisingid", deviceAdvertisingID);
			internalAdIntent.putExtra("demoad", demoAd);
			activity.startActivity(internalAdIntent);
			lastDisplayNet = "Internal";

			internalAdShowing = true;
			// Advanced only after the ad activity has started, so a failed launch shows the same
			// creative next time.
			internalAdNbr++;

			SharedPreferences.Editor editor = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE).edit();
			editor.putInt("internalAdNbr", internalAdNbr).apply();
			editor.apply();

			if (!isNetAvail())
			{
				try
				{
					logEvent("IntAdNoNet");
				}
				catch (Throwable t)
				{
				}
			}
			else
			{
				HashMap<String, String> event = new HashMap<String, String>();
				addEventParams(event);
				logEvent("IntAd", event);
			}

			lastAdTime = SystemClock.uptimeMillis();

			storeLastAdNet("Internal", "D");

			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return false;
	}

	public boolean displayInternalRewardedAd()
	{
		log("displayInternalRewardedAd");
		// Set before any check, so it is true even when nothing is shown.
		displayAdCalled = true;
		internalClick = false;

		// Zero internalRewardedAds turns internal rewarded video off.
		if (internalRewardedAds == 0)
		{
			return false;
		}

		if ((internalVideoCreative == null) ||
				(internalVideoCreative.size() <= 0))
		{
			return false;
		}

		try
		{
			// Pre-incremented and then wrapped. With 3 videos and a stored 0, the order is 1, 2,
			// 0, 1 and so on.
			if (++internalVideoNbr >= internalVideoCreative.size())
			{
				internalVideoNbr = 0;
			}

			if (internalVideoNbr >= internalVideoCreative.size())
			{
				return false;
			}

			String clickurl = internalVideoClickURL.get(internalVideoNbr);
			String creative = internalVideoCreative.get(internalVideoNbr);

			currentInternalURL = clickurl;

			// A null clickurl throws here, and the catch below turns that into false.
			if ((creative == null) ||
					(creative.isEmpty()) ||
					(clickurl.isEmpty()))
			{
				log("error displaying internal rewarded video");
				return false;
			}

			internalDisplayTime = System.currentTimeMillis();
			setNoStartStop();

			Intent internalAdIntent = new Intent(activity.getBaseContext(), MWInternalVideoActivity.class);
			internalAdIntent.putExtra("creative", creative);
			internalAdIntent.putExtra("clickurl", clickurl);
			internalAdIntent.putExtra("kochavaurl", internalVideoKochavaURL.get(internalVideoNbr));
			internalAdIntent.putExtra("impurl", internalVideoImpressionURL.get(internalVideoNbr));
			activity.startActivity(internalAdIntent);

			internalVideoShown = true;
			lastDisplayNet = "InternalVideo";
			storeLastAdNet("InternalVideo", "D");

			adWasDisplayed = true;
			internalAdShowing = true;
			internalVideoShowing = true;

			incNextSlot(AdTypes.REWARDED);

			SharedPreferences.Editor editor = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE).edit();
			editor.putInt("internalVideoNbr", internalVideoNbr).apply();
			editor.apply();

			lastAdTimeReward = SystemClock.uptimeMillis();

			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		return false;
	}

	/**
	 * Shows the demo ad without any creative or URL checks and always reports success.
	 */
	private boolean showInternalDemo()
	{
		internalDisplayTime = System.currentTimeMillis();
		setNoStartStop();

		Intent internalAdIntent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
		internalAdIntent.putExtra("demoad", demoAd);
		activity.startActivity(internalAdIntent);

		internalAdShowing = true;
		internalAdNbr++;

		if (!isNetAvail())
		{
			try
			{
				logEvent("IntAdNoNet");
			}
			catch (Throwable t)
			{
			}
		}
		else
		{
			HashMap<String, String> event = new HashMap<String, String>();
			addEventParams(event);
			logEvent("IntAd", event);
		}

		lastAdTime = SystemClock.uptimeMillis();

		storeLastAdNet("Internal", "D");

		return true;
	}

}
