package com.cyreno.advertising;

import com.cyreno.mwx2.internal.AdResponse;

import java.net.URLDecoder;

public class MWAdTrackMoPub {
	
	/**
	 * Returns null when the click tracking URL has no ad_unit_id. VAST is detected in raw or
	 * HTML-escaped markup, or from the VAST player flag.
	 */
	public static MWMoPubAdInfo trackResponse(AdResponse r) {
		if (r == null) {
			return null;
		}
		try {
			String moPubAdUnit = null;
			if (r.getClickTrackingUrl() != null) {
				moPubAdUnit = getValue(r.getClickTrackingUrl(),"ad_unit_id");
			}
			if (moPubAdUnit == null) {
				return null;
			}
			MWMoPubAdInfo info = new MWMoPubAdInfo(moPubAdUnit);
			String resp = r.getResponse();
			if (resp != null) {
				if (resp.indexOf("<VAST") != -1 || resp.indexOf("&lt;VAST") != -1) {		//html encoded
					info.adType = "vast";
				}
			}
			if (r.getVASTVideoPlayer()) {
				info.adType = "vast";
			}
			if (info.adType == null) {
				info.adType = r.getAdType();
			}
			String url = r.getClickTrackingUrl();
			if (url == null) {
				url = r.getImpressionTrackingUrl();
			}
			if (url != null) {
				parse(url,info);
			}
			return info;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Matches the first "name=" substring, even inside a longer key. The value runs to the next
	 * "&" or to the end, and may be empty.
	 */
	public static String getValue(String src, String name) {
		int len = name.length() + 1;		//for the =
		int posStart = src.indexOf(name+"=");
		if (posStart < 0) {
			return null;
		}
		int posEnd = src.indexOf("&",posStart);
		if (posEnd < 0) {
			return src.substring(posStart+len);
		}
		return src.substring(posStart+len,posEnd);
	}
	
	public static void parse(String dest, MWMoPubAdInfo info) {
		try {
			// The whole URL is decoded before splitting, so encoded nested parameters become
			// visible.
			String tmp = URLDecoder.decode(dest, "UTF-8");
			info.adDomain = getValue(tmp,"ad_domain");
			info.bidderName = getValue(tmp,"bidder_name");
			info.bidPrice = getValue(tmp,"bid_price");
			info.chargePrice = getValue(tmp,"charge_price");
			info.createiveID = getValue(tmp,"creative_id");
			if (info.bidPrice != null) { 
       			// Prices longer than 15 characters are dropped and later read as no price.
       			if (info.bidPrice.length() > 15) {
       				info.bidPrice = null;
       			}
			}
			if (info.chargePrice != null) {
       			if (info.chargePrice.length() > 15) {
       				info.chargePrice = null;
       			}
			}
			String s1 = getValue(tmp,"partner_id");
			if (s1 != null) {
				if (s1.length() > 0) {
					// A non-numeric ID throws into the empty catch, leaving the remaining fields
					// unset.
					info.partnerID = Integer.parseInt(s1);
				}
			}
			s1 = getValue(tmp,"campaign_id");
			if (s1 != null) {
				if (s1.length() > 0) {
					info.campaignID = Integer.parseInt(s1);
				}
			}
			info.ad_request_id = getValue(tmp,"ad_request_id");
		} catch (Throwable e) {

		}
	}		
		
}
