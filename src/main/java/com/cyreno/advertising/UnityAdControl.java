/*
 * Bridges a Unity game to the AdControl2 ad library on Android. The constructor builds AdControl2
 * on the UI thread, and the public methods either forward to it or, while it is still null, record
 * flags that the construction runnable replays. Readiness is polled on the controller's handler
 * until the ad parameters are ready, then reported once through
 * UnityAdControlListener.adParamsReady. Banners sit either in a full-parent RelativeLayout
 * positioned by gravity or, for exact offsets and screens with a cutout, in a PopupWindow;
 * clearBanner tears down either one. Native ads run as a single ACNativeAdRequest whose images are
 * loaded separately, and ad events arriving through the implemented interfaces are relayed to the
 * Unity listener, often as JSON strings or on the main thread.
 */
package com.cyreno.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityAdControl implements MWActivity, ParamListener, MWAdEvents, AdTestListener2 {
    /**
     * The most recently constructed instance. The construction runnable passes it to AdControl2 as
     * the activity callback and, in testing mode, as the test listener.
     */
    protected static UnityAdControl instance;
	/**
	 * Shared by every instance. setActivity fills it only while it is still null; the constructor
	 * always overwrites it.
	 */
	protected static Activity activity;
	/**
	 * Null until the construction runnable runs on the UI thread. Many forwarders check for null
	 * and return a default, but several others use it directly and assume it has been created.
	 */
	private AdControl2 adControl;
	private boolean sounds;
	private UnityAdControlListener unityListener;
	/**
	 * Guards adParamsReady so the listener hears it at most once; it is reset only inside the
	 * construction runnable.
	 */
	private boolean adparamsReadyCalled;
	private RelativeLayout bannerLayout;
	private RelativeLayout bannerLayoutExact;
	private PopupWindow bannerPopup;
	private View banner;
	/**
	 * Position codes: 0 to 2 are top left, centre and right; 3 is the centre; 4 to 6 are bottom
	 * left, centre and right; -1 marks explicit pixel offsets. Other values fall back to top-left.
	 */
	private int bannerPosition;
	private int bannerX;
	private int bannerY;
	/**
	 * Selects the PopupWindow path. showBanner(int, String) forces it on when a cutout is found,
	 * and it then stays on until setBannerExactPosition(false) is called.
	 */
	private boolean bannerExactPosition;
	private boolean bannerPopupShowing;
	/**
	 * Set by each show call and consumed by onBannerLoadedOnUIThread, so adBannerReady fires at
	 * most once per show. clearBanner also resets it.
	 */
	private boolean bannerDidShow;
	/**
	 * Safe-inset heights in pixels from testForNotch. Both stay 0 below API 28 and when the insets
	 * or the cutout are missing.
	 */
	private int bottomNotch;
	private int topNotch;
	private boolean logging;


	public UnityAdControl() {
		
	}
	/**
	 * Records the start time and the static references, then posts AdControl2 creation to the UI
	 * thread. Activity.runOnUiThread runs the action at once when it is called on the UI thread,
	 * so in that case adControl already exists before the wait loop. From another thread the loop
	 * waits at most about 500 ms (10 sleeps of 50 ms) and can return while adControl is still
	 * null.
	 */
	public UnityAdControl(Activity activity, UnityAdControlListener unityAdControlListener, final String adparamsName, final boolean testing, final boolean hasUserConsent, final boolean isUserInEEA, String unityVersion) {
		MWAdNetController.startTime = System.currentTimeMillis();
		UnityAdControl.activity = activity;
		this.unityListener = unityAdControlListener;
    	UnityAdControl.instance = this;
    	// Counts the 50 ms sleeps of the wait loop at the end of the constructor.
    	int limit = 0;
    	bannerDidShow = false;
		sounds = true;
		this.unityVersion = unityVersion;
		
		activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// Tells AdControl2 that it runs under Unity, and which version, before the
    			// instance is created.
    			AdControl2.setUnity(true, unityVersion);
    			adparamsReadyCalled = false;
    	 		// In testing mode this object is also registered as the AdTestListener2, which is
    	 		// how requestSuccessfull and requestFailed reach the Unity listener.
    	 		if (testing) {
    	 			adControl = new AdControl2(instance,adparamsName,instance,hasUserConsent,isUserInEEA);
    	 		}
    	 		else {
    	 			adControl = new AdControl2(instance,adparamsName,null,hasUserConsent,isUserInEEA);
    	 		}

    	 		// Applies settings that setters recorded while adControl was still null: logging,
    	 		// CCPA choices and demographic ads.
    	 		if (logging) {
    	 			adControl.setLogging(true);
    	 		}

    	 		// Opt-in is applied before opt-out, so when both were requested optOutCCPA is the
    	 		// last call. Any failure here is swallowed.
    	 		try {
					if (callOptIn) {
						adControl.optInCCPA();
					}
					if (callOptOut) {
						adControl.optOutCCPA();
					}
				} catch (Throwable t) {

				}
    	 		
    	 		if (demoAds) {
    	 			adControl.allowDemographicAds();
    	 		}
	   	 		
    	 		// Registers for paramsChanged and starts the 500 ms readiness poll on the
    	 		// controller's handler.
    	 		adControl.getAdParams().addListener(UnityAdControl.instance);
    	 		adControl.getController().handler.postDelayed(adparamsReadyCheck, 500);
                adControl.setAudioManager((AudioManager)UnityAdControl.activity.getSystemService(android.content.Context.AUDIO_SERVICE));
				// Replays rewarded-ad activations requested early. If one tier activation throws,
				// the remaining tiers are skipped, but the list is still cleared so nothing is
				// replayed twice.
				if (needActivateReward) {
					activateRewardedAd();
				}
				if (needActivateRewardTier && tiersToActivate != null) {
					try {
						for (String tierName : tiersToActivate) {
							activateRewardedAd(tierName);
						}
					}
					catch(Throwable t) {
						t.printStackTrace();
					}
					tiersToActivate.clear();
				}
	     	}
	     });

	     //allow time for the UI thread to create the AdControl2
	     while(adControl == null && limit < 10) {
			try {
				
				limit++;
				Thread.sleep(50);
			}
			catch(Throwable t) {
				
			}
		}
	}
	
	
 
	/**
	 * Pending rewarded-ad activations recorded while adControl is null. A null tier name is kept
	 * as an entry and replayed like any other.
	 */
	private boolean needActivateReward;
    private boolean needActivateRewardTier;
    private ArrayList<String> tiersToActivate;
	/**
	 * Polls the ad parameters. It first removes any other queued copy of itself. It then either
	 * schedules NotifyUnityReadyTask 25 ms later when params.ready is true, or re-posts itself 500
	 * ms later. Once adparamsReadyCalled is true the polling stops, and an exception prints and
	 * also ends it.
	 */
	private Runnable adparamsReadyCheck = new Runnable() {
		@Override
		public void run() {
			try {
				if (logging) Log.i("UnityAdControl", "adparamsReadyCheck");
				adControl.getController().handler.removeCallbacks(adparamsReadyCheck);
				AdParams2 params = adControl.getAdParams();
								
				//notify Unity once the adparams are ready, otherwise check again later
				if (adparamsReadyCalled == false) {
					if (params.ready) {
						adControl.getController().handler.postDelayed(NotifyUnityReadyTask, 25);
					}
					else {
						if (logging) Log.i("UnityAdControl", "adparams not ready");
						adControl.getController().handler.postDelayed(adparamsReadyCheck,500);
					}
				}
				else if (logging) Log.i("UnityAdControl", "adparams already handled");
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};
	

	/**
	 * Posted both by the poll and by paramsChanged. Removing queued copies first collapses
	 * overlapping posts into one run, and notifyUnityReady itself runs on the UI thread.
	 */
	private Runnable NotifyUnityReadyTask = new Runnable() {
		public void run() {
			try {
				adControl.getController().handler.removeCallbacks(NotifyUnityReadyTask);
			}
			catch (Throwable t) {
				
			}
			activity.runOnUiThread(new Runnable() {
			     public void run() {
			    	 notifyUnityReady();
			     }
			});
		}
	};
    
	/**
	 * Assumes adControl already exists.
	 */
	public void verifyMAXMediation() {
		adControl.getController().verifyMAXMediation();
	}

	/**
	 * Fills the shared activity only when none is set, so it never replaces one set by the
	 * constructor.
	 */
	public static void setActivity(Activity mainActivity) {
		if (activity == null) {
			activity = mainActivity;
		}
	}
	
	public void revokeConsent() {
		if (adControl != null) {
			adControl.revokeConsent();
		}
	}
	
	/**
	 * Requires a listener. After the first delivery the flag turns later calls, including those
	 * from paramsChanged, into no-ops.
	 */
	void notifyUnityReady() {
		if (logging) Log.i("UnityAdControl", "notifyUnityReady");
		if (unityListener != null && adparamsReadyCalled == false) {
			adparamsReadyCalled = true;
			unityListener.adParamsReady();
		}
	}
	
	
	@Override
    public void paramsChanged() {
		if (logging) Log.i("UnityAdControl", "paramsChanged");
		adControl.getController().handler.postDelayed(NotifyUnityReadyTask, 100);
	}
	
	public void setListenerTimeout(int seconds) {
		if (adControl != null) {
			AdParams2 adParams = adControl.getAdParams();
			if (adParams != null) {
				adParams.setListenerTimeout(seconds);
			}
		}
	}

	/**
	 * Stores the flag even before adControl exists, so the construction runnable can pass it on
	 * and the local log calls follow it.
	 */
	public void setLogging(boolean state) {
    	if (adControl != null) {
    		adControl.setLogging(state);
    	}
    	logging = state;
	}
	
	public void setUserEmail(String email) {
		if (adControl != null) {
			adControl.setUserEmail(email);
		}
	}
	
	/**
	 * Returns a fixed message instead of cache details while adControl has not been created.
	 */
	public String getCachedAdInfo() {
		if (adControl == null) {
			return "AdControl not initialized";
		}
		
		return adControl.getCachedAdInfo();
	}
	
	/**
	 * Maps the same 0 to 6 codes as getGravityFromPosition onto bannerLayout; -1 and unknown
	 * values become top-left. bannerLayout must already be non-null.
	 */
	private void setBannerGravity(int setting) {
		switch (setting) {
			case 0:  
				bannerLayout.setGravity(Gravity.TOP|Gravity.LEFT);
			break;
			case 1:  
				bannerLayout.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			break;
			case 2:   
				bannerLayout.setGravity(Gravity.TOP|Gravity.RIGHT);
			break;
			case 3:
				bannerLayout.setGravity(Gravity.CENTER);
			break;
			case 4: 
				bannerLayout.setGravity(Gravity.BOTTOM|Gravity.LEFT);
			break;
			case 5: 
				bannerLayout.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			break;
			case 6: 
				bannerLayout.setGravity(Gravity.BOTTOM|Gravity.RIGHT);						
			break;
			default:
				bannerLayout.setGravity(Gravity.TOP|Gravity.LEFT);
			break;	
			}
	}
	
	/**
	 * The first call fetches the banner view for bannerPlacement and wraps it in a full-parent
	 * RelativeLayout added over the activity content, so the layout's gravity decides where the
	 * banner appears. Later calls while the banner exists only change the gravity and ignore any
	 * new placement. If getBanner returns null nothing is added, and the next show tries again.
	 * Errors are swallowed.
	 */
	private void showBannerOnUIThread() {
	     activity.runOnUiThread(new Runnable() {
	         public void run() {
		   	   	 try {
		   	   		if (banner == null) {
		   	   			banner = adControl.getBanner(activity, bannerPlacement);
		   	   			if (banner != null) {
		   	   				bannerLayout = new RelativeLayout(getActivity());
		   	   				setBannerGravity(bannerPosition);
		   	   	        	bannerLayout.addView(banner);
		   	   	        	activity.addContentView(bannerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		   	   	            bannerLayout.setVisibility(View.VISIBLE);
		   	   			}
		   	   		}
		   	   		else {
		   	   			setBannerGravity(bannerPosition);
		   	   		}
		
		   	   	}
		   	   	catch(Throwable t) {
					
				}
	     }});
		}
	
	private String bannerPlacement;
	private void handleShowBanner() {
	     try {
	     	showBannerOnUIThread();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}	
	}
	/**
	 * Scales by the display density and truncates. At density 2.0, 320 dip gives 640 px; at 2.75,
	 * 50 dip gives 137.5, which becomes 137.
	 */
	private int convertDipToPx(Context context, int dip) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Calls PopupWindow's setWindowLayoutType through reflection. Any failure, such as the method
	 * not being found, leaves the popup with its default window type.
	 */
	public static void setPopUpWindowLayoutType(PopupWindow popUp, int layoutType) {
		
		   try
		   {
		       Method setWindowLayoutTypeMethod = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", new Class[]{Integer.TYPE });
		       setWindowLayoutTypeMethod.setAccessible(true);
		       setWindowLayoutTypeMethod.invoke(popUp, new Object[] {layoutType});
		   }
		   catch(Throwable t) {

			}
	}

	/**
	 * Shows the banner in a PopupWindow sized to the standard banner box: 728×90 dip on tablets
	 * and 320×50 dip otherwise. The popup is placed at bannerX/bannerY relative to the gravity for
	 * bannerPosition. When a banner exists without a popup, as one built by the layout path does,
	 * this does nothing.
	 */
	private void showBannerExactOnUIThread() {
	     activity.runOnUiThread(new Runnable() {
	         @SuppressLint("NewApi")
			 public void run() {
		   	   	 try {
		  	   		if (banner == null) {
		  	   			// A null banner leaves the popup unbuilt, and a later show retries the
		  	   			// fetch.
		  	   			banner = adControl.getBanner(activity, bannerPlacement);
		  	   			if (banner != null) {
		  	   				bannerLayoutExact = new RelativeLayout(activity);
		  	   		        bannerLayoutExact.setGravity(getGravityFromPosition(bannerPosition));
		  	   	        	bannerLayoutExact.addView(banner);
		  	   	        	
		  	   	        	if (MWAdNetController.tablet) {
		  	   	        		bannerPopup = new PopupWindow(bannerLayoutExact, convertDipToPx(activity,728), convertDipToPx(activity,90));
		  	   	        	}
		  	   	        	else {
		  	   	        		bannerPopup = new PopupWindow(bannerLayoutExact, convertDipToPx(activity,320), convertDipToPx(activity,50));
		  	   	        	}
		  	   	        	
		  	   	        	// The window attribute flags are passed on unchanged as the content
		  	   	        	// view's system UI visibility.
		  	   	        	int fullscreenFlag = activity.getWindow().getAttributes().flags;
		  	   	        	
		  	   	        	bannerPopup.getContentView().setSystemUiVisibility(fullscreenFlag);
		  	   	        	// Requests the sub-panel window type, which Android displays above its
		  	   	        	// parent application window.
		  	   	        	setPopUpWindowLayoutType(bannerPopup,WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);

		  	   	        	// The offsets are in pixels; with gravity 0 (position -1) they are
		  	   	        	// plain offsets with no gravity bits applied.
		  	   	        	bannerPopup.showAtLocation(activity.getWindow().getDecorView().getRootView(), getGravityFromPosition(bannerPosition), bannerX, bannerY);      
		  	   	        	bannerPopupShowing = true;
		  	   			}
		  	   		}
		  	   		else if (bannerPopup != null) {
		  	   		   	// The banner already exists, so the popup is shown again with the new
		  	   		   	// gravity and offsets.
		  	   		   	bannerLayoutExact.setGravity(getGravityFromPosition(bannerPosition));
		  	   		   	// A PopupWindow that is already showing ignores showAtLocation, so it must
		  	   		   	// be dismissed first for the new gravity and offsets to take effect.
		  	   		   	bannerPopup.dismiss();
		  	   		   	bannerPopup.showAtLocation(activity.getWindow().getDecorView().getRootView(), getGravityFromPosition(bannerPosition), bannerX, bannerY);
		  	   			bannerPopupShowing = true;
		  	   		}
		  	   	}
		  	   	catch(Throwable t) {
					t.printStackTrace();
				}
	     }});
		}
	private void handleShowBannerExact() {
	     try {
	    	 showBannerExactOnUIThread();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}	
	}
	

	
	/**
	 * Reads the cutout's safe insets from the decor view's root insets on API 28 and later. Root
	 * insets are null before the view is attached, and then both values remain 0.
	 */
	private void testForNotch() {
		topNotch = 0;
		bottomNotch = 0;
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
				if (windowInsets == null) {
					if (logging) Log.i("UnityAdControl", "WindowInsets is null");
				}
				else {
					DisplayCutout displayCutout = windowInsets.getDisplayCutout();
		
				    // Safe insets of a cutout at the top and bottom of the screen
					if (displayCutout != null) {
						topNotch = displayCutout.getSafeInsetTop();
						bottomNotch = displayCutout.getSafeInsetBottom();
				    }
					else if (logging) Log.i("UnityAdControl", "DisplayCutout is null");

				}
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	public void showBanner(int posX, int posY) {
		showBanner(posX, posY, null);
	}

	/**
	 * Places the banner at explicit offsets given in dip and converted to pixels. For example,
	 * (10, 20) on a 3.0-density screen gives bannerX 30 and bannerY 60. The call is rejected
	 * unless setBannerExactPosition(true) was called first. Position -1 maps to gravity 0 in
	 * getGravityFromPosition.
	 */
	public void showBanner(int posX, int posY, String placement) {
		if (logging) Log.i("UnityAdControl", "showBanner("+posX+","+posY+")");
		
		if (bannerExactPosition == false) {
			Log.e("UnityAdControl","must call setBannerExactPosition first");
			return;
		}
		
		
		// The placement is used only when a new banner view is built; an existing banner keeps its
		// own.
		bannerPlacement = placement;
		bannerDidShow = true;
		bannerX = convertDipToPx(activity, posX);
		bannerY = convertDipToPx(activity, posY);
		bannerPosition = -1;
		
		// handleShowBannerExact posts to the UI thread again. That nested post runs at once
		// because it is already on the UI thread.
		activity.runOnUiThread(new Runnable() {
		     public void run() {
		    	 handleShowBannerExact();
		     }
		});
		
	}
	
	public void setBannerExactPosition(boolean val) {
		bannerExactPosition = val;
	}

	public void showBanner(int position) {
		showBanner(position, null);
	}

	/**
	 * Chooses between the layout path and the popup path. Any cutout switches to the popup path
	 * for this call and all later calls. On the popup path x is always 0. Top positions 0 to 2 get
	 * y equal to the top inset, bottom positions 4 to 6 get minus the bottom inset, and other
	 * positions get 0. For example, position 1 with a 96 px top cutout gives bannerX 0 and bannerY
	 * 96.
	 */
	public void showBanner(int position, String placement) {
		try {
			if (logging) Log.i("UnityAdControl", "showBanner("+position+")");
			bannerPlacement = placement;
			testForNotch();

			if (topNotch > 0 || bottomNotch > 0) {
				bannerExactPosition = true;
			}
			bannerDidShow = true;
			bannerPosition = position;


			if (bannerExactPosition) {
				
				   activity.runOnUiThread(new Runnable() {
				         public void run() {
				      	   	 bannerX = 0;
				      	   	 if (bannerPosition >= 0 && bannerPosition <= 2) {
				      	   		bannerY = topNotch;
				      	   	 }
				      	   	 else if (bannerPosition >= 4 && bannerPosition <= 6) {
				      	   		bannerY = -bottomNotch;
				      	   	 }
				      	   	 else {
				      	   		bannerY = 0;
				      	   	 }
				      	  handleShowBannerExact();
				     }
				});

			}
			else {

				activity.runOnUiThread(new Runnable() {
				     public void run() {
				    	 handleShowBanner();
				     }
				});
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/**
	 * Dismisses the popup if it is showing, tells adControl to clear its banner, and then detaches
	 * the banner and its container on whichever path bannerExactPosition selects now. Every banner
	 * reference is nulled at the end, even after an exception, so the next show rebuilds
	 * everything.
	 */
	private void handleClearBanner() {
		try {
			if (bannerPopup != null && bannerPopupShowing) {
				bannerPopup.dismiss();
			}
			
	     	adControl.clearBanner();
	     	if (bannerExactPosition) {
	     		if (bannerLayoutExact != null) {
	     			if (banner != null) {
	     				bannerLayoutExact.removeView(banner);
	     			}
 					ViewGroup parentview = (ViewGroup)bannerLayoutExact.getParent();
		     		
		     		if (parentview != null) {
		     			parentview.removeView(bannerLayoutExact);
		     		}	     		
	     		}
	     	}
	     	else {
	     		if (bannerLayout != null) {
	     			if (banner != null) {
	     				bannerLayout.removeView(banner);
	     			}
	     			ViewGroup parentview = (ViewGroup)bannerLayout.getParent();
		     		
		     		if (parentview != null) {
		     			parentview.removeView(bannerLayout);
		     		}  			
	     		}
	     	}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		bannerLayout = null;
		banner = null;
		bannerPopup = null;
		bannerPopupShowing = false;
		bannerLayoutExact = null;
	}
	public void clearBanner() {
		try {
			if (logging) Log.i("UnityAdControl", "clearBanner");
			// bannerDidShow is reset on the UI thread as well, so a load still pending from an
			// earlier show does not report adBannerReady.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					bannerDidShow = false;
				    handleClearBanner();
			}});
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Delivers adBannerReady on the UI thread only while a show is outstanding, then clears the
	 * flag so reloads and refreshes do not report again.
	 */
	private void onBannerLoadedOnUIThread() {
		activity.runOnUiThread(new Runnable() {
	         public void run() {
	    	
	   	   	 if (unityListener != null && bannerDidShow == true) {
   	   		    bannerDidShow = false;
   	   		    unityListener.adBannerReady();
	   	   	 }
	     }});
	}
	protected void onBannerLoaded() {
		onBannerLoadedOnUIThread();
	}
	
	/**
	 * Banner failures produce no Unity callback.
	 */
	protected void onBannerFailed() {
	}

	public boolean isInterstitialReady() {
		if (adControl == null) {
			return false;
		}
		else {
			return adControl.isInterstitialReady();
		}
	}

	/**
	 * Returns false when adControl is missing or the check throws.
	 */
	public boolean isOfferwallAvailable() {
		try {
			if (adControl == null) {
				return false;
			}
			else {
				return adControl.isOfferwallAvailable();
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns false when adControl is missing or the call throws, so Unity always gets a boolean.
	 */
	public boolean displayOfferwall() {
		try {
			if (logging) Log.i("UnityAdControl", "displayOfferwall " );
			if (adControl == null) {
				return false;
			}
			else {
				return adControl.displayOfferwall();
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}	
	}
	public boolean displayAd() {
		return displayAd(null);
	}

	/**
	 * A null placement is passed through to adControl. The method returns false when adControl is
	 * missing or the call throws.
	 */
	public boolean displayAd(String placement) {
		try {
			if (logging) Log.i("UnityAdControl", "displayAd");
			if (adControl == null) {
				return false;
			}
			else {
				return adControl.displayAd(placement);
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}	
	}
	
	public boolean displayAdTime(int seconds) {
		return displayAdTime(seconds, null);
	}
	
	/**
	 * Seconds and placement are passed through unchanged; false is the fallback for a missing
	 * adControl or an exception.
	 */
	public boolean displayAdTime(int seconds, String placement) {
		try {
			if (logging) Log.i("UnityAdControl", "displayAdTime("+seconds+")");
			if (adControl == null) {
				return false;
			}
			else {
				return adControl.displayAdTime(seconds, placement);
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}	
		return false;
	}

	/**
	 * Unlike most forwarders, these two assume adControl exists.
	 */
	public void noInternalAds() {
		adControl.noInternalAds();
	}
	public void restoreInternalAds() {
		adControl.restoreInternalAds();
	}
	
	public boolean displayRewardedAd() {
		return displayRewardedAd(null);
	}

	public boolean displayRewardedAd(String placement) {
		if (logging) Log.i("UnityAdControl", "displayRewardedAd");

		if (adControl == null) {
			return false;
		}
		else {
			return adControl.displayRewardedAd(placement);
		}
	}

    /**
     * The network-name and flag getters below return "" or false before adControl exists, so Unity
     * never receives null from them.
     */
    public String getLastRewardedAdNetworkName() {
		if (adControl == null) {
			return "";
		}
		else {
			return adControl.getLastRewardedAdNetworkName();
		}
    }

	public String getLastRewardedAdSourceName() {
		if (adControl == null) {
			return "";
		}
		else {
			return adControl.getLastRewardedAdSourceName();
		}
	}
    public boolean getLastRewardedAdClicked() {
		if (adControl == null) {
			return false;
		}
		else {
			return adControl.getLastRewardedAdClicked();
		}
    }
    public String getLastDisplayAdNetworkName() {
		if (adControl == null) {
			return "";
		}
		else {
			return adControl.getLastDisplayAdNetworkName();
		}    	
    }
    public boolean isRewardedAdAvailable() {
		if (adControl == null) {
			return false;
		}
		else {
			return adControl.isRewardedAdAvailable();
		}
	}

	public boolean isRewardedAdAvailable(String tierName) {
		if (adControl == null) {
			return false;
		}
		else {
			return adControl.isRewardedAdAvailable(tierName);
		}
	}

	/**
	 * Before adControl exists the request is only flagged, and the construction runnable replays
	 * it. Repeated early calls still replay once.
	 */
	public void activateRewardedAd() {
		if (logging) Log.i("UnityAdControl", "activateRewardedAd");
		if (adControl == null) {
			needActivateReward = true;
		}
		else {
			adControl.activateRewardedAd();
		}
	}
	
	public boolean isAdDisplaying() {
		if (adControl == null) {
			return false;
		}
		else {
			return adControl.isAdDisplaying();
		}
	}
	
	public boolean isTimeForAd() {
		if (adControl == null) {
			return false;
		}
		else {
			return adControl.isTimeForAd();
		}
	}
    public String getLastAdNets() {
    	if (adControl == null) {
    		return "";
    	}
    	return adControl.getLastAdNets();
    }
	
	public String getVersion() {
		return MWAdNetController.AC2VERSION;
	}
	/**
	 * A null gender from adControl becomes "", so Unity receives a string. adControl must exist.
	 */
	public String getGender() {
		String result = adControl.getGender();
		if (result == null) {
			return "";
		}
		return result;
	}
	

	
	/**
	 * The flag is also kept so the construction runnable can apply it when adControl is created
	 * later.
	 */
	public void allowDemographicAds() {
		if (adControl != null) {
			adControl.allowDemographicAds();
		}
		demoAds = true;
	}
	
	private boolean demoAds;
	
	public String getAgeRange() {
		String result = adControl.getAgeRange();
		if (result == null) {
			return "";
		}
		return result;
	}
	

    /**
     * Returns "" until the controller is ready or when it has no sources. Otherwise it returns the
     * names wrapped as {"arraydata":[...]} by convertArrayToJSON.
     */
    public String getSourceNames() {
    	if (adControl.getController().ready == false) {
    		return "";
    	} 
    	
    	ArrayList<String> netNames = adControl.getController().getSourceNames();
    	if (netNames == null || netNames.size() == 0) {
    		return "";
    	}
    	return convertArrayToJSON(netNames).toString();
    }

	/**
	 * On the main thread the controller's result is returned directly. From any other thread the
	 * request is posted to the UI thread and true is returned at once; a false result then arrives
	 * later as unityListener.requestError().
	 */
	public boolean requestAdFromSource(final String sourceName) {

		if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
			return adControl.getController().requestAdFromSource(sourceName); 
		}
		activity.runOnUiThread(new Runnable() {
	         public void run() {
	        	 if (adControl.getController().requestAdFromSource(sourceName) == false) {
	        		 unityListener.requestError(); 
	        	 }
	         }
		});
		
		return true;
    }
    
    
    /**
     * Builds a multi-line diagnostic text. It lists the adparams status and country, the network
     * name, SDK version and response time in milliseconds, then the source's parameters, then its
     * ad response info. Null response info is shown as empty.
     */
    public String getAdSourceInfo(String sourceName) {
    	 String sdkVersion = adControl.getSDKVersionFromSource(sourceName);
    	 String extInfo = adControl.getController().getExtInfoFromSource(sourceName);
    	 long time = adControl.getController().getResponseTimeFromSource(sourceName);
    	 String adResponseInfo = adControl.getController().getAdResponseInfoFromSource(sourceName);
    	 if (adResponseInfo == null) {
    		 adResponseInfo = "";
    	 }
    	 return ("AdParams from " + adControl.getAdParams().status +"\nCountry: "+adControl.getAdParams().getCountry() +  "\n\nNetwork: " + adControl.getController().getNetName(sourceName) +"\nSDK Version: " + sdkVersion + "\nResponse time milliseconds: " + time +  "\nParams:\n" + extInfo + "\n\n" + adResponseInfo);
    }

    public boolean displayAdFromSource(String sourceName) {
    	return adControl.getController().displayAdFromSource(sourceName);
    }
    
    /**
     * Joins up to three messages in order: the JSON parse error, the config error and the critical
     * error, separated by blank lines. Returns "" when none apply.
     */
    public String getAdcontrolError() {
    	StringBuilder errorString = new StringBuilder();
    	
    	if (adControl.getAdParams().parseError) {
    		errorString.append("A JSON parsing error occured while parsing the adparams.");
    	}
    	
    	if (adControl.getController().configError != null) {
    		if (errorString.length() > 0) {
    			errorString.append("\n\n");
    		}
    		errorString.append(adControl.getController().configError);
    	}
    	
    	if (adControl.getController().criticalError != null) {
    		if (errorString.length() > 0) {
    			errorString.append("\n\n");
    		}
    		errorString.append(adControl.getController().criticalError);
    	}
    	
    	if (errorString.length() == 0) {
    		return "";
    	}
    	return errorString.toString();
    }

	/**
	 * Image bytes for the current native ad. They are set on the calling thread for nativeAdMWX2
	 * ads, and otherwise by the background loader thread.
	 */
	private MWByteArrayBuffer nativePrivacyImage;
	private MWByteArrayBuffer nativeIconImage;
	/**
	 * The single native request in progress. requestNativeAd refuses to start another until
	 * isNativeAdError or nativeDisplayAdFinished clears it.
	 */
	private ACNativeAdRequest nativeAdRequest;
	private String unityVersion;

    /**
     * Reads the whole response one byte at a time into a buffer that starts at 1024 bytes. On any
     * failure the current request is marked as errored, so isNativeAdError reports it, and null is
     * returned. Copying nativeAdRequest into a local keeps the null check and the write on the
     * same object.
     */
    private MWByteArrayBuffer downloadFromURL(String urlString) {
		InputStream in = null;
		BufferedInputStream buffIn = null;

		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			in = conn.getInputStream();
			
			buffIn = new BufferedInputStream(in);
			
			MWByteArrayBuffer byteBuffer = new MWByteArrayBuffer(1024);

			int c;
			while ((c = buffIn.read()) != -1) {
				byteBuffer.append((byte) c);
			}

			
			try {
				buffIn.close();
				in.close();
			}
			catch(Throwable t) {
				
			}
			
			return byteBuffer;
		} 
		catch (Throwable t) {
			t.printStackTrace();
			//download failure 
			ACNativeAdRequest request = nativeAdRequest;
			if (request != null) {
				request.error = true;
			}
		}
		
		return null;
	}

	
	/**
	 * Fallback privacy icon. It decodes the embedded image and re-encodes it as PNG, which ignores
	 * the quality value, so the buffer holds PNG bytes.
	 */
	private void loadPrivacyFromDrawable() {
		
		Bitmap image = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.getBitmap();

	    ByteArrayOutputStream blob = new ByteArrayOutputStream();
	    image.compress(Bitmap.CompressFormat.PNG, 100, blob);
	    byte[] imageData = blob.toByteArray();
	    
	    nativePrivacyImage = new MWByteArrayBuffer(imageData);
	}

	/**
	 * Images come from one of two sources. A nativeAdMWX2 ad supplies the bytes directly, with the
	 * embedded icon as the privacy fallback. Otherwise both URLs are read from the request's
	 * attributes and fetched on a new thread, privacy icon first and then the ad icon.
	 * isNativeAdReady therefore stays false until the icon download finishes. A null or empty
	 * privacy URL uses the embedded icon.
	 */
	protected void loadNativeImages() {
		if (nativeAdRequest == null) {
			return;
		}
		if (nativeAdRequest.nativeAdMWX2 != null) {
			byte[] imageData = nativeAdRequest.nativeAdMWX2.getIconImage();
			if (imageData != null) {
				nativeIconImage = new MWByteArrayBuffer(imageData);
			}
			
			imageData = nativeAdRequest.nativeAdMWX2.getPrivacyImage();
			if (imageData != null) {
				nativePrivacyImage = new MWByteArrayBuffer(imageData);
			}
			else {
				loadPrivacyFromDrawable();
			}
			return;
		}
		
		final String iconURL = getNativeAdAttribute("IconImageUrl");
		final String privacyURL = getNativeAdAttribute("PrivacyInformationIconImageUrl");
		
		Thread nativeLoader = new Thread(new Runnable() {
			public void run() {
				//load privacy icon, then the ad icon
				if (privacyURL == null || privacyURL.length() <= 0) {
					loadPrivacyFromDrawable();
				}
				else {
					nativePrivacyImage = downloadFromURL(privacyURL);
				}
				if (iconURL != null) {
					nativeIconImage = downloadFromURL(iconURL);
				}
			}
		});
		
		nativeLoader.start();
	}

	public void requestNativeAd() {
		requestNativeAd(null);
	}

	/**
	 * Clears the previous ad's images, then starts a new request with zeroed arguments. A false
	 * return from getNative marks the request as errored at once, and isNativeAdError then reports
	 * it.
	 */
	public void requestNativeAd(String placement) {
		try {
			if (nativeAdRequest != null) {
				Log.e("UnityAdControl", "requestNativeAd already in progress");
				return;
			}
			
			nativeIconImage = null;
			nativePrivacyImage = null;
			nativeAdRequest = new ACNativeAdRequest(0,0,0,0,0,0,0);

			if (adControl != null) {
				if (adControl.getNative(activity, nativeAdRequest, placement) == false) {
					Log.e("UnityAdControl","requestNativeAd getNative false");
					nativeAdRequest.error = true;
				}
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Requires both the icon image and the request's ready flag; the privacy image is not checked.
	 */
	public boolean isNativeAdReady() {
		if (nativeAdRequest == null) {
			return false;
		}
		if (nativeIconImage == null) {
			return false;
		}

		return nativeAdRequest.ready;
	}

	/**
	 * Also returns true when no request exists. Reading an error discards the request, so after a
	 * true result the next requestNativeAd can start.
	 */
	public boolean isNativeAdError() {
		if (nativeAdRequest == null) {
			return true;
		}
		
		if (nativeAdRequest.error == true) {
			nativeAdRequest = null;
			return true;
		}
		return false;
	}

    /**
     * Returns null until an icon has been loaded for the current ad.
     */
    public byte[] getNativeAdIconImage() {
    	if (nativeIconImage == null) {
    		return null;
    	}
    	return nativeIconImage.toByteArray();
    }

    public byte[] getNativeAdPrivacyImage() {
    	if (nativePrivacyImage == null) {
    		return null;
    	}
    	return nativePrivacyImage.toByteArray();
    }

    /**
     * Returns "" when no request exists; otherwise it returns the request's own value, which
     * loadNativeImages allows to be null.
     */
    public String getNativeAdAttribute(String attribute) {
    	if (nativeAdRequest == null) {
    		return "";
    	}
    	return nativeAdRequest.getNativeAdAttribute(attribute);
    }

    public void readyToDisplayNativeAd() {
    	if (nativeAdRequest == null) {
    		return;
    	}
    	nativeAdRequest.readyToDisplayNativeAd();
    }

    public void clickOnNativeAd() {
    	if (nativeAdRequest == null) {
    		if (logging) Log.i("UnityAdControl", "clickOnNativeAd exit");
    		return;
    	}
    	
    	try {
			nativeAdRequest.clickOnUIThread();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
    }
    
    /**
     * Ends the request's lifecycle by notifying it and clearing it, so a new request may begin.
     */
    public void nativeDisplayAdFinished(){ 
    	if (nativeAdRequest == null) {
    		return;
    	}
    	nativeAdRequest.displayFinished();
    	nativeAdRequest = null;
    }

    public String unityAdNetName() {
    	if (nativeAdRequest == null) {
    		return "Unknown";
    	}
    	return nativeAdRequest.unityAdNetName();
    }
	
	/**
	 * nativeAdMWX2 ads handle the privacy click themselves. Other ads open the privacy
	 * click-through URL with an ACTION_VIEW intent. Failures, such as no activity being able to
	 * handle the URL, are printed and ignored.
	 */
	private void clickPrivacyOnUIThread() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (nativeAdRequest.nativeAdMWX2 != null) {
		    			nativeAdRequest.nativeAdMWX2.privacyClick();
		    			return;
		    		}
					
					String expandedURL = getNativeAdAttribute("PrivacyInformationIconClickThroughUrl");
					if (expandedURL != null) {
		    			    		    
			            Uri adURI = Uri.parse(expandedURL);
						new Intent(Intent.ACTION_VIEW, adURI);

                        final Intent intent = new Intent(Intent.ACTION_VIEW, adURI);
                        // Marks the opened activity to be cleared from the task when the task is
                        // reset.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        activity.startActivity(intent);

			        }
				}
				catch(Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Does nothing without a request. The UI-thread work reads nativeAdRequest again when it runs.
	 */
	public void clickOnNativePrivacy() {
    	if (nativeAdRequest == null) {
    		if (logging) Log.i("UnityAdControl", "clickOnNativePrivacy exit");
    		return;
    	}
    	
    	try {
			clickPrivacyOnUIThread();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
    }
    
    /**
     * Falls back to defaultValue when adControl or its parameters are missing, or when the lookup
     * throws. The int and boolean versions below follow the same rule.
     */
    public String getAdparamString(String param, String defaultValue) {
		if (adControl == null) {
			return defaultValue;
		}
		AdParams2 adparams = adControl.getAdParams();
		if (adparams == null) {
			return defaultValue;
		}

		try {
			return adparams.getString(param, defaultValue);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return defaultValue;
    }

    public int getAdparamInt(String param, int defaultValue) {
		if (adControl == null) {
			return defaultValue;
		}
		AdParams2 adparams = adControl.getAdParams();
		if (adparams == null) {
			return defaultValue;
		}

		try {
			return adparams.getInt(param, defaultValue);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return defaultValue;
    }

    public boolean getAdparamBool(String param, boolean defaultValue) {
		if (adControl == null) {
			return defaultValue;
		}
		AdParams2 adparams = adControl.getAdParams();
		if (adparams == null) {
			return defaultValue;
		}

		try {
			return adparams.getBool(param, defaultValue);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return defaultValue;
    }

    // Returns the adparams array as a JSON string
    public String getAdparamArray(String param, String defaultValue) {
		if (adControl == null) {
			return defaultValue;
		}
		AdParams2 adparams = adControl.getAdParams();
		if (adparams == null) {
			return defaultValue;
		}

		try {
			ArrayList<String> list = adparams.getArray(param );
			if (list == null || list.isEmpty())
				return defaultValue;
			return convertArrayToJSON(list);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return defaultValue;
    }
    
    /**
     * Wraps the list under the key arraydata so Unity parses an object. For example, ["x"] gives
     * {"arraydata":["x"]}, and an empty list gives {"arraydata":[]}.
     */
    private String convertArrayToJSON(ArrayList<String> list) {
    	JSONObject theObject = new JSONObject();

    	try {
    		JSONArray arrayData = new JSONArray();
    	    
    		for (String value : list) {
    			arrayData.put(value);
    		}

    		theObject.put("arraydata", arrayData);
    	}
    	catch(JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return theObject.toString();
    }

    /**
     * Reported back through isSoundOn; the constructor starts it at true.
     */
    public void setSound(boolean enabled) {
    	sounds = enabled;
    }

	@Override
	public void adWasDisplayed() {
	}
	
    @Override
	public Activity getActivity() {
    	return activity;
    }
	
    @Override
	public boolean isSoundOn() {
		return sounds;
	}

    @Override
	public void setNoStartStop() {
	}
    /**
     * The internal-ad hooks of MWActivity report nothing: zero counts, zero resource ids, no info
     * and an empty skip action.
     */
    @Override
	public int getMaxInternalAds() {
    	return 0;
    }
    
    @Override
	public int getInternalAdButton() {
    	return 0;
    }
    
    @Override
	public void internalAdSkipAction(View view) {
    	
    }
    
    @Override
	public int getInternalAdLayout() {
    	return 0;
    }
    
    @Override
	public int getInternalAdLayoutId() {
    	return 0;
    }
    
    @Override
	public ArrayList<String> getInternalAdInfo(int adNum) {
    	return null;
    }
    
    /**
     * A null message is dropped. A null network name becomes a single space, so adCrashData always
     * receives two non-null strings.
     */
    @Override
    public void setCrashString(String string, String netName) {
    	if (unityListener != null) {
    		if (string == null) {
    			return;
    		}
    		if (netName != null) {
    			unityListener.adCrashData(netName, string);
    		}
    		else {
    			unityListener.adCrashData(" ", string);
    		}
    	}
    }
    
    private void dismissOnUIThread() {
		activity.runOnUiThread(new Runnable() {
	         public void run() {
	    	   	 unityListener.adDismissed();
	     }});
    }
    
    /**
     * Delivers on the main thread: directly when already there, and otherwise posted.
     */
    @Override
	public void adDismissed() {
    	
    	if (logging) Log.i("UnityAdControl", "adDismissed");
    	if (unityListener != null) {
    		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        		unityListener.adDismissed(); 
        	}
        	else {
        		dismissOnUIThread();
        	}
    	}
    }
    
    @Override
	public void offerwallCredits(int credits, int total) {
    	if (logging) Log.i("UnityAdControl", "offerwallCredits");
    	if (unityListener != null) {
    		unityListener.offerwallCredits(credits,total); 
    	}
    }

	@Override
	public void onMWIDReceived(String value) {
    	if (unityListener != null) {
    		unityListener.onMWIDReceived(value);
    	}
	}

	/**
	 * The posted runnable reads this field when it runs, so it carries the latest code that
	 * adRewarded stored.
	 */
	private int rewardedErrorCode;
	private void rewardOnUIThread() {
		activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	unityListener.adRewarded(rewardedErrorCode);
	        }
		});
	}

    @Override
	public void adRewarded(int errorCode) {
		if (logging) Log.i("UnityAdControl", "adRewarded(" + errorCode + ")");

		rewardedErrorCode = errorCode;
		if (unityListener != null) {
        	if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        		unityListener.adRewarded(errorCode); 
        	}
        	else {
        		rewardOnUIThread();
        	}
    	}
    }

@Override
public void firstInterstitialLoaded() {
    	if (unityListener != null) {
    		unityListener.firstInterstitialLoaded();
    	}
	}

	@Override
	public void adClick(String network, String adType, String clickUrl) {
		if (unityListener != null) {
			// A null click URL is sent as "".
			unityListener.adClick(network, adType, clickUrl == null ? "" : clickUrl);
		}
	}
	/**
	 * A null map is sent as an empty eventdata array.
	 */
	@Override
	public void logAdEvent(String eventType, HashMap additionalParams) {
		if (unityListener != null) {
			String infoJsonString = convertEventToJSON(additionalParams == null ? new HashMap<String, Object>() : additionalParams);
			unityListener.logEvent(eventType, infoJsonString);
		}
	}
	/**
	 * Turns each map entry into an object holding key and value inside an eventdata array. For
	 * example, {network: "x"} gives {"eventdata":[{"key":"network","value":"x"}]}. The order
	 * follows the map's key order, and a null value makes put drop "value", leaving only "key".
	 */
	private String convertEventToJSON(Map<String,Object> map) {
    	JSONObject theObject = new JSONObject();

    	try {
    		JSONArray arrayData = new JSONArray();
    	    
    		for (String key : map.keySet()) {
    			JSONObject objForKey = new JSONObject();
    			objForKey.put("key", key);
    			Object value = map.get(key);
    			objForKey.put("value", value);
    			arrayData.put(objForKey);
    		}

    		theObject.put("eventdata", arrayData);
    	}
    	catch(JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return theObject.toString();
    }

	@Override
	public void logAdData(Map<String,Object> map) {
		if (unityListener != null) {
			String infoJsonString = convertEventToJSON(map);
			unityListener.logAdData(infoJsonString);
		}
	}

    /**
     * These AdTestListener2 callbacks are registered only in testing mode and assume a non-null
     * Unity listener.
     */
    @Override
    public void requestSuccessfull(String url) {

		unityListener.requestSuccess(); 
    }

	@Override
	public void requestFailed(String adapterName, String errorMessage) {
		unityListener.requestError();

	}

    private boolean callOptOut;
    private boolean callOptIn;

    /**
     * Without adControl, only the flag is stored, for the construction runnable to replay; the
     * same holds for optInCCPA.
     */
    public void optOutCCPA() {
    	if (adControl == null) {
    		callOptOut = true;
    	}
    	else {
    		adControl.optOutCCPA();
    	}
    }
    
    public void optInCCPA() {
    	if (adControl == null) {
    		callOptIn = true;
    	}
    	else {
    		adControl.optInCCPA();
    	}
    }

    
    public void setBannerRefreshTime(int seconds) {
    	if (adControl != null) {
    		adControl.setBannerRefreshTime(seconds);
    	}
    }

    /**
     * Queues the tier while adControl is missing. Duplicates are queued and replayed as separate
     * calls.
     */
    public void activateRewardedAd(String tierName) {
		if (logging) {
			if (tierName == null) {
				Log.i("UnityAdControl", "activateRewardedAd: null");
			}
			else {
				Log.i("UnityAdControl", "activateRewardedAd: "+ tierName);
			}
		}
		
		if (adControl == null) {
			if (tiersToActivate == null) {
				tiersToActivate = new ArrayList<String>();
			}
			needActivateRewardTier = true;
			tiersToActivate.add(tierName);
		}
		else {
			adControl.activateRewardedAd(tierName);
		}
    }
    
    public boolean displayRewardedAdWithTierName(String tierName) {
		return displayRewardedAdWithTierName(tierName, null);
    }
    
    public boolean displayRewardedAdWithTierName(String tierName, String placement) {
    	if (logging) {
			if (tierName == null) {
				Log.i("UnityAdControl", "displayRewardedAdWithTierName: null");
			}
			else {
				Log.i("UnityAdControl", "displayRewardedAdWithTierName: "+ tierName);
			}
		}
       	// Assumes adControl exists, as do the ad-total and revenue getters below.
       	return adControl.displayRewardedAdWithTierName(tierName, placement);
    }
    
    public int getTotalAdsDisplayed() {
    	return adControl.getTotalAdsDisplayed();
    }
    public int getTotalAdsDisplayed(MWAdNetController.AdTypes adType) {
		return adControl.getTotalAdsDisplayed(adType);
    }
    public double getTotalAdsRevenue() {
    	return adControl.getTotalAdsRevenue();
    }
    public double getTotalAdsRevenue(MWAdNetController.AdTypes adType) {
    	return adControl.getTotalAdsRevenue(adType);
    }
    
    /**
     * Copies the tier names into an ArrayList for convertArrayToJSON. An empty list, a missing
     * adControl or any exception yields "".
     */
    public String getRewardedTierNames() {
    	
    	try {
    		if (adControl == null) {
    			return "";
    		}
    		List<String> tiers = adControl.getRewardedTierNames();
    		//takes a copy
    		ArrayList<String> namesArray = new ArrayList<String>(tiers);
    		if (namesArray.size() == 0) {
    			return "";
    		}
    		return convertArrayToJSON(namesArray).toString();
		} catch (Throwable t) {
			t.printStackTrace();
		}
    	
    	return "";
    }
    public boolean displayInternalRewardedAd() {
    	return adControl.displayInternalRewardedAd();
    }

    /**
     * Converts milliseconds to whole seconds by integer division; for example, 90500 gives 90.
     * Returns 0 if the call throws.
     */
    public int getMinAdTime() {
	   long minTime;
		try {
			minTime = adControl.getMinTime()/1000;
		}
		catch(Throwable t) {
			t.printStackTrace();
			return 0;
		}

		return (int) minTime;
    }
    /**
     * Passes the value through, or returns 0 on an exception.
     */
    public int getTimeTillNextAd() {
    	try {
    		return adControl.getTimeTillNextAd();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}

    	return 0;
    }

    
    /**
     * Holds images embedded as Base64 text. Each is decoded lazily into a Bitmap cached on its
     * enum constant, so later calls reuse it.
     */
    private enum Drawables {
		NATIVE_PRIVACY_INFORMATION_ICON("iVBORw0KGgoAAAANSUhEUgAAADwAAAA8CAYAAAA6/NlyAAAAAXNSR0IArs4c6QAAC6lJREFUaAXlWwlYVNcVfu+xyTAgiuKggDIM4C5aFwLyCUlE4xJcYjRaa2PbxGjVamo3o4lGm0Vr1ZiYJv2SNokKglbjlyZiEmjjglIDLqhRGBZZpiqoSIAZYKb3H/PI+ObcYcBB08/n5/feO+fcc/4z9757z73nIAoddA0YMMNT8CoLtQjNQZIgdLOYhQBBMKsFUfISBIvnbbOiSbCYjYIg1YqSUGUWhGui4FYpGINL8/PTTB0BTXSl0gEJCWrpZt2gZsHcTxTEXhaLxa09+kVRbLYIlnI3QTpv7qw6k5+VVdsePVQblzgcHR3Tp1EwxwqiRcecZB3quos5bxYsYoGHIB3Ny8suvlvNd+Xw4JEjw8yN5kSzRQi9WyDOtJdEoVTykDJPnzhR5Iw8JdMuh+Pi4nxv1BnHWSzCQEppR9NEUTjrr/I6eOTIkVtttdVmh6OjR0WYBPMTbOJhk8/9vESjpyCl5+Udv9QWFG1yeGD0iFj2QY1lBpxq56tWu82YPi181IgfhQVpNAFd2T/vTp06eXh4WH+sxsZGY31DQ0N1VXVVpcFQdTznZFHanr2Ft2prm510gk0Y4qGzeTlHnZR3DnhCQoL7tZq6yWazeUhrijUajdecWTOiHoqJ6avTanUeHu4erbWx5Tc2NZkKCvWFx7KzL+xISfvGYDCwZcvxJUnSqW5+qgNZWVlNjiWd6KnBg5N8mqUbT1kEc7AjZX5+fu4rf/PrmKSxj4z29PR0yXA3mUzGjENfHF7/+sbsmpoah86IglTmZvbfdfp0xreOcDocmujZqzfqfurIWTc3N/H5Xy2Onj4lOUGtVvs5MtZeXm1tbc2effuz/rT5jbzmZrZEcy443d1f9TdHPe0wMFB3DUy2WMyRHP2CTheuTvnw/bnxcbEjXNWrlC3ojh48OCp58sTwY8dPXKquvs6Jwix+9aamzlcqyy9QekDjOmydoCyWOF7DcUmPBm3btHFeQEBAd56Mq+m+vr5+kyeMH3i5vLyksFBPRl8s8NH00PQyXTFUXKbsk0P69tLTPJs1IPmLFz434OdP/yTZ3b31CcloNNaf/+bipa9zcwtLS8tullwuu8XmJCvYcG24undIsG9oaHDnYUOHhveLiozw8vLypoDa0pqamhr/+v4H+994a3u+Ld3mmQXrbjupJcvOIQQV1781/ZK3zsLZBb+Yz9Zhxxfz8UJq2p7je/d/XMKWH+53Z6uFLVfitOTHe8+cMX0U872vLY96fvvd99L5TovGLj6e25TBid2Q9uvW43GmvCdlAMP4t88vm8WWAbt2slxZefnl1zZu2rNm/atH88+dv8GWMpnV6h2yaJOavie/oqJCz5zuxmb/zryG0UMGRRSVlBRwhre7sanZ76qh4pxt+zuAW2PjZkuSrYD8jAkK3yyLG1QyzfbOvh0z682Mnz278MCFi5dqbHnteYaOj3am5Go0PYz9oqK0bBNhNxrxw8c9FBOR9dXhs5yJLDAoNLjkv+XlN2QMdzjcPTBoGht7dr8olh7MxrwJiq2XDRv/vDl1y7btZ2TFrrpn/uvfZbdu1ZSPHDE8kuFwV+rFDD4mPi50Z8ruPPajK9lsC27pyiawXJnR4jC2eE2CeYzMsL2vWL50KJYeW5r8DGeXLFvx3oF/flYm01x9P30m//q5cxcusqBmEOU0Zm+VyvvmkWPZBqVtdGAvTWixwVBm7eWWvat1P6uUZu+IoBBUECwBw3jTlq3pXx09epXiu5IGG7AFm5ReYARWimfrm7WHcVIhGE0TmbDdd7L2xRdiBw7o349ShG+2I4YxZQs09DT7pk39+/bVKWUwtDWBgY2ff5lZquSxr79LYN/Ik1eLi03WHsaxDPvlWnpbboCNQNIjD4+W323vmI1Xr1mXbUu7F8+wCduULcTxwKzkwTf4CLrVSZxBKYXwjl0PL2Tc/pd3D1FtHNHiY2O7p6fsePLE4azl+I9n0By1oXg828AKzFQb2UcJp4s4cKOEsMWj6Agq9h34hPyVKXnQ5s2do3tz66ZnWDTVz8fHxxf/8QwaeLx2FB22gYHi8TDDR/gqWY9SidNFbN6xn6WUIoKi6DxaYGCg18IFzyRTMyxo4EGG156i8zAAM7Ar27Bh7QZfJZwbK5l4x0kFtXlHbIxwkWrDo00cPy5UrVKpeXzwIMPjU3RgABYlD5iBXUnHu/WMnH3E3SgmjmUoOjYCzsbGcvtwbRhpQ+bj7oyMrTwwAIstTX7mYYev0u2MgCz6/Z3NdiRI7Hq+l3LuqVBfdK01SWdklDp4WHjY4StzmqU/iCsgoGtXgixgi0fRHdE++exgaW1dXS1PBjzI8Pg8Og8LDzt8ZYd+yPXYXzhdtKcKAvazFN0R7cqVK8a33n5nPzuesTuXAg08yDjSQfF4WHjY4SsLxeTE1p0q5aPUO6mCUFhQ0GaHoePvH+4o0BcWvbN0yaLE0OBe1gPB0rLysi1b38xsb2jKw8LDDl+Zw2272rK/VWqGY+z/biW9ve/twcK+YZayJC42C5JDLCysjw8hfl9IWm0YOf/wsMNX6XZ+1h4vMgL2VEEICQ4hjVCyHU1jXwb54/Oww1c2pCU2e5r9leCqqqqru/j7283UOl0YaGVKeWfevb29pQ2vrE8cOXyYNYNx4j9fn1rx+5WZ9fX15JavNZ3fYbETQ+rGjmglSLUSMu8Uk6U4yLVz+LBhZBRD6VDS4GzimPjRciyNZ9CUcs6+87AgT0XpgK8S+2lJx5DYohqxs612Oyz3rK1eimbLd/TMw8LDDl9ZjpnVVBBX+j/26RsbmxqVLJW3t8+0qcltintlHehZ+Vm+UzSZ5+gODMCilEEyDhlIJR3v8FVCAQlqKpQCSF4V6PUFSjre582ZHU/R7yWNhwGZRyrdavWR+SqhWgYFJBRYpCwpui5cqxv7aKKG4t0LGmwDA2WLhxk+wle2DiPBJJ2nGiM/i5QlxVu+ePE4di5MsTqUBpvLFy8ZTxkBVmCmeLKPVsQoDWJdbrc0IBmd8cWXhykFoaEhfV5Zt4Y876LkXUWDTZaL6k3pQy6ZSqDDN/iINlaHrXVQrDSIUrL+1Q3ZLD9Lxs8TxiUlTpk8MYRq1xE02IJNSjdyyEicUzyUPcm1Xi1jEnVQlDAmL5aMzqR4bHhJL77wh9mTJjxGnolRbdpLgw3Ygk1KBxLmvCoBW99aGqPoC3VQlDJk3isqK8noip0Udlr30qq5U5MndVhPQzdswBaFD9iAkeLBJ9uCthaHIYyiL6oRygyeW7IsFcOG4mM7tnb1qnmv/fHleHYoJ1Iy7aFBF3RCN2/LB0zAxiuFUPp0h8OocEPRFwWuoKCwdvXL61OQjKb4bKS5TXps/MOffrz3aVcsWdDBdM2HTuimbAILMAEbxYcvyqo9d6UgKtxYQjyCSogfzPi8MlIXsd9RQrxXz54hmze8/mxRcbGeZfSO7ExN0yttOHqfPXOGdvasJ+PC+vTROpIDD1UAwETLiUZ/ledBJY8cfq4seaivb6jTF+mLck+d0f/4qZmTlQDw/tGu1ANDhwxi21ttmLc3nX+2befSkgdZ8XdVd2RyHDKoBli7auWsjipVknEo7/hmMYz5PYu1VszgVeeR3waMoAqmR8/gLuzEngwhUWaAzDuS0cjPKoF1xDtm4/kLFn2Qk3Oymqeffe+nzubmHOLxuQ6jQf+oiIK6hib2LVlIh1BmgMw7ktEsxRHES7zxjDtLR6/u2p12cNHS5Z9WVVWRR1LQZS1M66zaXVxcbBc1yrbIb1hm4t6m0sPfrYhBetVVjiM2RmiLaI8XVMhYXVJ6KCtDCeI9Ky5le3BsS+9bcansNO5tLR9GCcITU6doketB+iOAZTOo8mGcn+FI6QdTPmzr9P97gbjDScvWUfnZYCivjgwPO4WiL0YLlOn38o4IqouP166cnGOcoIOPptVJi9+UTWgPyh95KH+EB+bPeJSOPzB/qKV0HO8/1D/F+x+ML5JiiCUb7QAAAABJRU5ErkJggg=="),
		;
	    
	     private final String encodedString;
	     private Bitmap cachedBitmap;
	   
	    Drawables(String string) {
	      this.encodedString = string;
	    }
	    
	    /**
	     * Decodes only on first use. If decodeByteArray returns null, every later call decodes
	     * again.
	     */
	    public Bitmap getBitmap() {
	    	if (cachedBitmap == null) {
	    		final byte[] decodedImage = Base64.decode(encodedString, Base64.DEFAULT);
	    		cachedBitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
	    	}
	    	return cachedBitmap;
	    }
	}

	/**
	 * Uses the same codes as setBannerGravity but also maps -1, the explicit-offset marker, to 0,
	 * so the popup gets no gravity bits.
	 */
	private int getGravityFromPosition(int position) {
		switch(position) {
		case 0: return Gravity.TOP|Gravity.LEFT;
		case 1: return Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		case 2: return Gravity.TOP|Gravity.RIGHT;
		case 3: return Gravity.CENTER;
		case 4: return Gravity.BOTTOM|Gravity.LEFT;
		case 5: return Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		case 6: return Gravity.BOTTOM|Gravity.RIGHT;
		case -1:
			return 0;
		default: return Gravity.TOP|Gravity.LEFT;
		}
	}
}
