/*
 * Serves native ads through the MWX2 Native SDK under Unity only, and request always returns
 * false. getNative accepts one ACNativeAdRequest at a time and builds a Native ad for the
 * configured host. It attaches a keyword string of privacy and storage data and loads the ad on
 * the UI thread. The SDK then calls nativeAdLoaded or nativeAdError, which fill in the request,
 * report the result and clear adRequest so the next request can start; nativeDisplayFinished
 * reports the impression.
 */
package com.cyreno.advertising;

import android.os.Looper;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.Native;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWX2NativeAdapter extends MWAdNetAdapter implements Native.NativeAdListener
	{
		
		private ACNativeAdRequest		adRequest;
		private Native					nativeAd;
		private String					primaryHost;
		private boolean					hasSuffix;
		
		
		@Override
		public boolean supportsNative() {
			return true;
		}
		
		/**
		 * A netid that is not 36 characters only logs a config error. A primaryhost already
		 * containing /ads/adserver is logged and used as is, while getNative appends that path to
		 * any other host. Outside Unity the adapter is marked unusable.
		 */
		public void	adapterInit(JSONObject source) {
			
			netName = "MWX2";
			tdPlacementID = netID;	
			
			if (netID.length() != 36)
				controller.logConfigError("netid may be the wrong length source: " + sourceName);
					
			hasSuffix = false;
			try {
				primaryHost = source.getString("primaryhost");
			}
			catch (Throwable t) {
				primaryHost = null;
			}
			
			if (primaryHost == null) {
				controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
				return;
			}
			else if (primaryHost.toLowerCase(Locale.US).contains("/ads/adserver")) {
				controller.logConfigError("Source=" + sourceName + ", primaryhost should not contain /ads/adserver");
				hasSuffix = true;
			}
			
			if (!MWAdNetController.unity) {
				unusable = true;
				log("MWX2 native ads only work on Unity");
			}
			
		}
		
		public boolean request() {
			return false;
		}
		
		public String getSDKVersion() {
			return MWXSettings.SDK_VERSION;
		}
		
		
		
		public boolean startNet() {
			return true;
		}
		
		private void getNativeOnUIThread() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						nativeAd.loadAd();
					}
					catch (Throwable t) {
						controller.logCriticalError("Exception getnativeOnUIThread", t);
					}
				}
			});
		}
		
		public boolean getNative(ACNativeAdRequest req) {
			
			MWXSettings.mwid = MWESController.getMWID();
			
			// Rejects a second request while one is outstanding and marks only the new request as
			// failed.
			if (adRequest != null) {
				log("only 1 native ad request can be outstanding at a time");
				req.error = true;
				return false;
			}
			
			clicked = false; 
			
			req.nativeAdapter = this;
			req.ready = false;
			req.error = false;
			adRequest = req;
			req.adNetwork = "MWX2";
	
			nativeAd =  new Native(activity, netID, this);    
			adRequest.nativeAdMWX2 = nativeAd;
			
			if (hasSuffix)
				nativeAd.setHostname(primaryHost);
			else
				nativeAd.setHostname(primaryHost + "/ads/adserver");
	
			// Builds keywords such as gdpr:1,consent:0,consentdate:<seconds>. The CCPA string is
			// added only at length 4, and the storage sizes only when both are positive.
			StringBuffer sb = new StringBuffer();
			
			if (sb.length() > 0)
				sb.append(",");
			
			if (controller.subjectToGDPR)
				sb.append("gdpr:1");
			else
				sb.append("gdpr:0");
				
			if (controller.consentObtained)
				sb.append(",consent:1");
			else
				sb.append(",consent:0");
				
			String privString = controller.getCCPAPrivacyString();
			if (privString != null && privString.length() == 4)
				sb.append(",us_privacy:" + controller.getCCPAPrivacyString());
				
			sb.append(",consentdate:" + TimeUnit.MILLISECONDS.toSeconds(controller.consentDate));
			
			long total = controller.getTotalDiskSpace();
			long available = controller.getAvailableDiskSpace();
					
			if (total > 0 && available > 0) {
				sb.append(",totstorage:" + total);
				sb.append(",availstorage:" + available);
			}
			
			nativeAd.setKeywords(sb.toString());
	
			// loadAd is called directly on the main thread and otherwise posted through
			// runOnUiThread.
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
				nativeAd.loadAd();	    			
			else  {
				getNativeOnUIThread();
			}
			return true;
		}

		/**
		 * Resets the request's shown, clicked and finished flags, marks it ready, notifies it,
		 * loads images on Unity and logs success; adRequest is cleared in all cases.
		 */
		public void nativeAdLoaded()  {
			
			try {
				responseTime = System.currentTimeMillis() - requestStartTime;
				requestMsg = "SUCCESS";
				
				log("nativeAdLoaded");
				if (adRequest != null) {
					
					adRequest.shown = false;
					adRequest.clicked = false;
					adRequest.finished = false;
					adRequest.adNetwork = netName;
					adRequest.ready = true;
					adRequest.nativeAdReady();
					if (MWAdNetController.unity)
						UnityAdControl.instance.loadNativeImages();
					controller.addSWRequestEvent(false, "native", this);
				}
				adRequest = null;
			}
			catch (Throwable t) {
				controller.logCriticalError("Exception in nativeAdLoaded", t);
			}
		}
		
		/**
		 * A no-fill goes to the active tier if one is set; otherwise the request is marked failed
		 * directly. Outside test mode each error uses up one attempt, so with attempts at 1 the
		 * adapter drops to 0 and is disabled.
		 */
		public void nativeAdError() {
			
			try {
				responseTime = System.currentTimeMillis() - requestStartTime;
				requestMsg = "NO_FILL";
				
				log("nativeAdError ");
				
				if (adRequest != null) {
					if (activeTier != null)
						activeTier.nativeFail(adRequest);
					else {
						adRequest.error = true;
						adRequest.nativeAdError();
					}
	    			controller.addSWRequestEvent(true, "native", this);

				}
				adRequest = null;

				if (!testMode) {
					attempts--;

					if (attempts < 1)
						enabled = false;
				}
					
				if (!testMode && attempts < 1)
					disableAdapter();
			}
			catch (Throwable t) {
				controller.logCriticalError("Exception in nativeAdError", t);
			}
		}
		
		/**
		 * Copies the request's clicked flag and tells the Native ad its display is over before
		 * reporting the display and the impression.
		 */
		public void	nativeDisplayFinished(ACNativeAdRequest req) {
			
			dismissTime = System.currentTimeMillis();
			clicked = req.clicked;
			nativeAd.displayFinished();
			controller.adDisplayEvent(this);
			
			controller.addSWImpressionEvent("native", this);

		}
	}
