package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.applovin.sdk.AppLovinSdk;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
	public static final String AC2VERSION = "3.4.7";
	public static boolean logging;
	public static AdParams2 adParams;
	protected long installDate;
	protected long consentDate;
	protected boolean subjectToGDPR;
	protected boolean consentObtained;
	protected boolean verifyMode;
	public boolean ready;
	protected boolean testMode;
	public StringBuffer configError;
	public StringBuffer criticalError;
	protected int deadmanTime;
	public Activity currentActivity;
	protected static MWAdNetController _instance;
	protected String carrierName;
	private int internalVideoNbr;
	protected HashMap<String, String> disabledNets;

	protected static boolean tablet;

	// gdpr
	protected String tcfString;
	protected String addConsentString;

	private boolean activityActive;
	protected static long startTime;
	protected boolean noSupportAlert;
	protected boolean supportV7;
	protected boolean supportV4;
	private boolean alertOnErrors;
	protected static boolean unity;
	protected boolean limitAdTrackingSet;
	private boolean newStyleInternalAd;
	private int swEvents;
	private String eventSessionID;
	private String adparams_build;
	private ArrayList<String> internalCreative;
	private ArrayList<String> internalCreativeTablet;
	private ArrayList<String> internalCreativeLandscape;
	private ArrayList<String> internalCreativeTabletLandscape;
	private ArrayList<String> newInternalClickURL;
	private ArrayList<String> newInternalAltClickURL;
	private ArrayList<String> newInternalKochavaURL;
	private ArrayList<String> newInternalImpressionURL;
	private ArrayList<String> internalVideoCreative;
	private ArrayList<String> internalVideoClickURL;
	private ArrayList<String> internalVideoKochavaURL;
	private ArrayList<String> internalVideoImpressionURL;
	private ArrayList<MWAdNetAdapter> sources;
	private boolean allowDemoAds;

	protected MWActivity mwActivity;
	private MWUID2Manager uid2Manager;
	protected Activity activity;
	protected Handler handler;
	protected MWAdNetAdapter fastAd;
	protected boolean supportV7Recycler;

	private Runnable ParamTask = new Runnable() {
		public void run() {
			try {
				// Removes any other queued copy first, so a run scheduled here and one queued
				// through another path collapse into a single paramsChanged call.
				handler.removeCallbacks(ParamTask);
			} catch (Throwable ignored) {
			}
			paramsChanged();
		}
	};

	/**
	 * Sets itself as the shared instance before anything else, so later steps that reach for
	 * _instance find this object. new Handler() binds to the calling thread's Looper, so this must
	 * run on a thread that has one, normally the main thread.
	 */
	public MWAdNetController(MWActivity mwActivity, String adParamsName, Boolean isTablet, AdParams2 adParams2){
		_instance = this;
		startTime = System.currentTimeMillis();
		MWXSettings.AC2Version = AC2VERSION;

		alertOnErrors = false;
		testMode = true;

		checkLimitAdTracking();
		adparams_build = "0";
		verifyMode = true;
		// Clears the app IDs of the IronSource, Vungle, Unity and Amazon adapters, so values from
		// an earlier controller are not reused.
		clearForVerify();

		supportV4 = true;
		supportV7 = true;
		supportV7Recycler = true;
		eventSessionID = UUID.randomUUID().toString();
		MWXSettings.userSessionID = eventSessionID;

		tablet = isTablet;
		this.mwActivity = mwActivity;
		activity = mwActivity.getActivity();
		activityActive = true;
		handler = new Handler();
		MWAdNetAdapter.amazonConfigured = false;
		MWAdNetAdapter.resetPostbidMargins();
		if(adParams2 == null) {
			adParams = new AdParams2(activity, adParamsName);
		} else {
			adParams = adParams2;
		}
		adParams.addListener(this);
		// Parameters that are already loaded are applied after 100 ms. Otherwise a 5000 ms
		// fallback runs paramsChanged even if the listener never fires.
		if(adParams.ready) {
			handler.postDelayed(ParamTask, 100);
		} else {
			handler.postDelayed(ParamTask, 5000);
		}
		MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
		MWXContextualParamsUtil.setIsUnity(unity);
	}

	long getTotalDiskSpace() {
		return adParams.totalDiskSpaceMB;
	}
	long getAvailableDiskSpace() {
		return adParams.availableDiskSpaceMB;
	}
	protected void setUserEmail(String email) {
		// E-mail is never passed to UID2 for GDPR users.
		if(subjectToGDPR)
			return;
		
		if(uid2Manager != null)
			uid2Manager.setUserEmail(email);
		else
			log("UID2 manager not initialized");
	}
	protected String getUID2Token() {
		// Returns a token only after the manager reports it is activated. Otherwise it returns
		// null.
		if(uid2Manager != null && uid2Manager.activated)
			return uid2Manager.uid2Token;
		return null;
	}
	public void verifyMAXMediation() {
		AppLovinSdk.getInstance(activity).showMediationDebugger();
	}

	private void getTCFString() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			String value = prefs.getString("IABTCF_TCString", "");
			// Values of length 0 or 1 are ignored. The string is only passed on to MWXSettings
			// when the user is subject to GDPR.
			if(value != null && value.length() > 1) {
				tcfString = value;
				if(subjectToGDPR) {
					MWXSettings.tcfString = value;
				}
			}
			value = prefs.getString("IABTCF_AddtlConsent", "");
			if(value != null && value.length() > 1) {
				addConsentString = value;
				if(subjectToGDPR) {
					MWXSettings.addConsentString = value;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	public static void clearForVerify() {
		MWIronSourceAdapter.isAppID = null;
		MWVungleAdapter.vungleAppID = null;
		MWUnityAdapter.unityAppID = null;
		MWAmazonAdapter.amAppID = null;
	}
	protected void revokeConsent() {
    	log("revokeConsent");

    	try {
	    	SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    	if(settings == null)
				return;
			allowDemoAds = false;
			consentObtained = false;
	    	consentDate = 0;
	    	SharedPreferences.Editor editor = settings.edit();
	    	// A stored 0 is the "no consent" marker. initConsentDate treats 0 as unset and stamps
	    	// the current time.
	    	editor.putLong("MWAC2ConsentTime", consentDate);
			editor.commit();

			// Only adapters whose revokeConsent returned without throwing are collected and taken
			// out of service. Those taken out of service are removed in a second pass, after the
			// walk over sources is finished.
			if(sources != null) {
				ArrayList<MWAdNetAdapter> saveSources = new ArrayList<>();
				for(int i = 0; i < sources.size(); i++) {
					try {
						MWAdNetAdapter source = sources.get(i);
						source.revokeConsent();
						saveSources.add(source);
					} catch (Throwable ignored) {
					}
				}
				Iterator<MWAdNetAdapter> sourcesIterator = saveSources.iterator();
				while (sourcesIterator.hasNext()) {
						MWAdNetAdapter source = sourcesIterator.next();
						takeSourceOutOfService(source);
				}
			}
		} catch (Throwable e) {
			logCriticalError("exception with revokeConsent", e);
		}
	}

	private void initConsentDate() {
		try {
	    	SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    	if(settings == null)
				return;
	    	// A missing key reads as 0, so the first run stores the current time. Later runs keep
	    	// that first value.
	    	consentDate = settings.getLong("MWAC2ConsentTime", 0);
			if(consentDate == 0) {
		    	consentDate = System.currentTimeMillis();
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putLong("MWAC2ConsentTime", consentDate);
		    	editor.commit();
			}
		} catch (Throwable e) {
			logCriticalError("exception with consentDate", e);
		}
	}

	protected static void updateUASource(String source, Activity activity) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("MWAC2UASource", source);
			editor.apply();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	private void initInstallDate() {
		try {
	    	SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    	if(settings == null)
				return;
	    	installDate = settings.getLong("MWAC2InstallDate", 0);
			// On first run a known consent date is used in place of now, so this depends on
			// initConsentDate having run first. Example: consent stamped at 1000 ms gives an
			// install date of 1000 rather than the current time.
			if(installDate == 0) {
				if(consentDate > 0)
					installDate = consentDate;
				else
					installDate = System.currentTimeMillis();
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putLong("MWAC2InstallDate", installDate);
		    	// apply() writes in the background, unlike the commit() used for the consent time.
		    	editor.apply();
			}
			if(AdControl2.UASource != null) {
				updateUASource(AdControl2.UASource, activity);
			}
			MWXSettings.setInstallDate(installDate);
			AdParams2.setInstallDate(installDate);
		} catch (Throwable e) {
			logCriticalError("exception with \u201cinstallDate\u201d", e);
		}
	}
	private void getCarrierName(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = manager.getSimOperatorName();
			// Falls back to the network operator when there is no SIM operator name.
			if (carrierName == null || carrierName.length() == 0)
				carrierName = manager.getNetworkOperatorName();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	private void testForSupportV4() {
		try {
			LocalBroadcastManager.getInstance(activity);
			supportV4 = true;
		} catch (Throwable e) {
			logCriticalError("*** android support v4 is missing", e);
			supportV4 = false;
			// No alert is shown when BuildType is 1 or alerts are suppressed.
			if(!noSupportAlert && AdControl2.BuildType != 1)
				errorAlert("The Android support V4 library is missing");
		}
	}
	private void testForSupportV7Recycler() {
		// PagerSnapHelper needs recyclerview 25.1.0 or later
		try {
			// Construction throws when the class is absent (NoClassDefFoundError), which is what
			// this probe detects. The object itself is not used.
			PagerSnapHelper snapHelper = new PagerSnapHelper();
			supportV7Recycler = true;
		} catch (Throwable e) {
			logCriticalError("*** android support recyclerview is missing or too low of a version", e);
			supportV7Recycler = false;
			if(!noSupportAlert && AdControl2.BuildType != 1)
				errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
		}
	}

	protected void allowDemographicAds() {
		// GDPR requirement
		if (subjectToGDPR && !consentObtained) {
			allowDemoAds = false;
		} else {
			allowDemoAds = true;
		}
	}
	private void initNewStyleInternalAds() {
		newStyleInternalAd = false;
		try {
			InputStream isCreative = activity.getAssets().open("mwinternalads.json");
			if(isCreative == null)
				return;
			String buff = AdParams2.getJSONString(isCreative);
			JSONObject creativeParams = new JSONObject(buff);
			isCreative.close();

			JSONArray creatives = creativeParams.getJSONArray("ads");
			if(creatives == null) {
				log("cannot find ads element in mwinternalads.json");
				return;
			}

			internalCreative = new ArrayList<>();
			internalCreativeLandscape = new ArrayList<>();
			internalCreativeTablet = new ArrayList<>();
			internalCreativeTabletLandscape = new ArrayList<>();
			newInternalClickURL = new ArrayList<>();
			newInternalAltClickURL = new ArrayList<>();
			newInternalKochavaURL = new ArrayList<>();
			newInternalImpressionURL = new ArrayList<>();

			for(int i = 0; i < creatives.length(); i++) {
				JSONObject creative = creatives.getJSONObject(i);
				if(creative.has("creative")) {
					internalCreative.add(creative.getString("creative"));
				}
				// The landscape and tablet lists fall back to "creative". If "creative" is
				// missing, getString throws, and the whole file is rejected with
				// newStyleInternalAd false.
				if(creative.has("lcreative")) {
					internalCreativeLandscape.add(creative.getString("lcreative"));
				} else {
					internalCreativeLandscape.add(creative.getString("creative"));
				}
				if(creative.has("creativeTablet")) {
					internalCreativeTablet.add(creative.getString("creativeTablet"));
				} else {
					internalCreativeTablet.add(creative.getString("creative"));
				}
				if(creative.has("lcreativeTablet")) {
					internalCreativeTabletLandscape.add(creative.getString("lcreativeTablet"));
				} else {
					internalCreativeTabletLandscape.add(creative.getString("creative"));
				}
				if(creative.has("clickurl")) {
					newInternalClickURL.add(creative.getString("clickurl"));
				}
				// A missing alternate click URL, tracking URL or impression URL adds "", so these
				// three lists keep one entry per creative.
				try {
					newInternalAltClickURL.add(creative.getString("altclickurl"));
				} catch (JSONException ignored) {
					newInternalAltClickURL.add("");
				}
				try {
					newInternalKochavaURL.add(creative.getString("kochavaurl"));
				} catch (JSONException ignored) {
					newInternalKochavaURL.add("");

				}
				try {
					newInternalImpressionURL.add(creative.getString("impurl"));
				} catch (JSONException ignored) {
					newInternalImpressionURL.add("");
				}
			}
			newStyleInternalAd = true;
		} catch (Throwable ignored) {
			newStyleInternalAd = false;
		}
	}
	private void initInternalVideoAds() {
		try {
			InputStream isCreative = activity.getAssets().open("mwinternalvideo.json");
			if (isCreative == null)
				return;
			String buff = AdParams2.getJSONString(isCreative);
			JSONObject creativeParams = new JSONObject(buff);
			isCreative.close();

			JSONArray creatives = creativeParams.getJSONArray("videos");
			if (creatives == null) {
				log("cannot find video elements in mwinternalvideo.json");
				return;
			}
			internalVideoCreative = new ArrayList<>();
			internalVideoClickURL = new ArrayList<>();
			internalVideoKochavaURL = new ArrayList<>();
			internalVideoImpressionURL = new ArrayList<>();

			for (int i = 0; i < creatives.length(); i++) {
				JSONObject creative = creatives.getJSONObject(i);
				if (creative.has("creative")) {
					internalVideoCreative.add(creative.getString("creative"));
				}
				if (creative.has("clickurl")) {
					internalVideoClickURL.add(creative.getString("clickurl"));
				}
				try {
					internalVideoKochavaURL.add(creative.getString("kochavaurl"));
				} catch (JSONException ignored) {
					internalVideoKochavaURL.add("");
				}
				try {
					internalVideoImpressionURL.add(creative.getString("impurl"));
				} catch (JSONException ignored) {
					internalVideoImpressionURL.add("");
				}
				// -1 is the default when no video index has been stored.
				internalVideoNbr = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE).getInt("internalVideoNbr", -1);
			}
		} catch (Throwable ignored) {
			log("mwinternalvideo.json error");
		}
	}

	private void checkLimitAdTracking() {
		try {
			// runs TrackingEnabledTask on its own thread
			Thread limitAdTrackingThread = new Thread(TrackingEnabledTask);
			limitAdTrackingThread.setPriority(Thread.MAX_PRIORITY);
			limitAdTrackingThread.start();
		} catch (Throwable t) {
			// If the thread cannot be started, the tracking check is marked as settled so nothing
			// treats it as still pending.
			limitAdTrackingSet = true;
			t.printStackTrace();
		}
	}
	private void initFastAd() {
		try {
			fastAd = null;
			// A cached fast ad is only loaded when the network is available. A missing
			// MWFastAd.json is the normal "no fast ad" case and is ignored silently.
			if(! isNetAvail())
				return;

			InputStream instr = activity.openFileInput("MWFastAd.json");
			String buff = AdParams2.getJSONString(instr);
			instr.close();
			JSONObject fastAdNetInfo = new JSONObject(buff);
			MWAdNetAdapter localFastAd = (MWAdNetAdapter) Class.forName("com.cyreno.advertising.MWFastAdAdapter").newInstance();
			localFastAd.init(this, activity, fastAdNetInfo, false);
			if(!localFastAd.unusable) {
				try {
					SharedPreferences settings = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
					// The saved event count and params build are read only when the fast ad is
					// usable. Otherwise adparams_build stays "0".
					swEvents = settings.getInt("MWSWEvents", 0);
					adparams_build = settings.getString("MWADParamsBuild", "0");
				} catch (Throwable ignored) {
				}
				fastAd = localFastAd;
				if (fastAd.startNet()) {
					fastAd.enabled = true;
					// The 62000 ms deadman time applies only when the fast ad network actually
					// started.
					deadmanTime = 62000;
					fastAd.preRequest(null);
				}
			}
		}catch(FileNotFoundException ignored){
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
	public void setAlertOnErrors(boolean alert) {
		alertOnErrors = alert;
	}
	private void setupLifecycleCallbacks() {
		try {
			Application application = activity.getApplication();
			application.registerActivityLifecycleCallbacks(this);
			application.registerComponentCallbacks(this);
		} catch (Throwable e) {
			logCriticalError("setupLifecycleCallbacks", e);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		switchOrientation(newConfig.orientation);
	}
	@Override
	public void onActivityDestroyed(Activity activity) {
		// Lifecycle events from other activities are ignored, except that onActivityStarted
		// records any activity as currentActivity.
		if(activity == this.activity) {
			try{
				// Unregisters before adcDestroy, so no further callbacks reach a destroyed
				// controller.
				Application application = this.activity.getApplication();
				application.unregisterActivityLifecycleCallbacks(this);
				application.unregisterComponentCallbacks(this);
			}catch(Throwable ignored){
			}
			adcDestroy(this.activity);
		}
	}
	@Override
	public void onActivityPaused(Activity activity) {
		if(activity == this.activity){
			activityActive = false;
			adcPause();
		}
	}
	@Override
	public void onActivityResumed(Activity activity) {
		if(activity == this.activity){
			activityActive = true;
			adcResume();
		}
	}
	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
		if(activity == this.activity) {
			activityActive = true;
			onStart();
		}
	}
	@Override
	public void onActivityStopped(Activity activity) {
		if(activity == this.activity) {
			activityActive = false;
			onStop();
		}
	}
	Handler getHandler() {
		return handler;
	}
	private void showAlert(String msg) {
		try {
			new AlertDialog.Builder(activity).setMessage(msg).setTitle("AdControl").
				setCancelable(true).setNeutralButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {;}}).create().show();
		} catch (Throwable ignored) { 
		}
	}
	protected void errorAlert(final String msg) {
		try {
			// Dialogs must be shown on the main thread. Calls from other threads are posted to the
			// UI thread.
			if(Looper.getMainLooper().getThread() == Thread.currentThread())
				showAlert(msg);
			else
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showAlert(msg);
					}
				});
		} catch (Throwable ignored) { 
		}
	}
	protected void logConfigError(String msg) {
		// Messages accumulate one per line for later reporting.
		if(configError == null) {
			configError = new StringBuffer(msg);
		} else {
			configError.append("\n" + msg);
		}
		Log.e("CONFIGURATION ERROR", msg);
	}
	protected void logError(String msg) {
		Log.e("MWAdNetController", msg);
		if(alertOnErrors)
			errorAlert(msg);
        sendAC2Event(msg);
	}
	public void logCriticalError(String msg, Throwable tr) {
		// Repeated three times so it stands out in logcat. Each message is also appended to
		// criticalError, separated by newlines.
		for(int i=0; i<3; i++) {
			Log.e("MWAdNetController", "*CRITICAL ERROR:" + msg);
		}
		if(criticalError == null) {
			criticalError = new StringBuffer(msg);
		} else {
			criticalError.append("\n" + msg);
		}
		// In test mode, or when alerts are on, a dialog is shown as well. The event is always
		// sent, with the exception message when there is one.
		if(testMode || alertOnErrors) {
			if(tr != null)
				tr.printStackTrace();
			errorAlert(msg);
		} else if(tr != null){
			tr.printStackTrace();
		}
		if(tr != null)
			sendAC2Event("*CRITICAL ERROR:" + msg + " - " +  tr.getMessage());
		else
			sendAC2Event("*CRITICAL ERROR:" + msg);
	}
	protected void log(String msg) {
		if(logging) {
			Log.d("MWAdNetController", msg);
		}
	}

	protected boolean isNetDisabled(String netName) {
		if(disabledNets == null)
			return false;
		// Only the presence of the key matters, not its value. A null map means no network is
		// disabled.
		return disabledNets.get(netName) != null;
	}

	public int getRawScreenHeight() {
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			// Always returns the longer side, whatever the orientation. Example: a 2340x1080
			// landscape screen gives height 2340 and width 1080. Returns 0 on failure.
			if(size.x > size.y)
				return size.x;
			else
				return size.y;
		} catch(Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}
	public int getRawScreenWidth() {
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			if(size.x < size.y)
				return size.x;
			else
				return size.y;
		} catch(Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}
	public int calculateHeight() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int height = metrics.heightPixels;
			int rawheight = getRawScreenHeight();
			// The real size includes system bars. DisplayMetrics, which may exclude them, is used
			// only when the raw size is 0.
			if(rawheight > 0)
				return rawheight;
			return height;
		} catch(Throwable ignored) {
		}
		return 0;
	}
	public int calculateWidth() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int rawwidth = getRawScreenWidth();
			if(rawwidth > 0)
				return rawwidth;
			return width;
		} catch(Throwable ignored) {
		}
		return 0;
	}

}
