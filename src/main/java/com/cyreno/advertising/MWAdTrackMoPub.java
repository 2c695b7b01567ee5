/*
 * Builds an ad info record from an SDK ad response by reading query parameters from its tracking
 * URLs. trackResponse requires an ad_unit_id in the click tracking URL. It marks the type as vast
 * when the body holds VAST markup (raw or HTML-escaped) or the response uses the VAST player. It
 * then passes the URL to parse, which fills the price, bidder and ID fields.
 */
package com.cyreno.advertising;

import com.cyreno.mwx2.internal.AdResponse;

import java.net.URLDecoder;

public class MWAdTrackMoPub {
	
	public static MWMoPubAdInfo trackResponse(AdResponse response) {
		if (response == null) {
			return null;
		}
		try {
			String moPubAdUnit = null;
			if (response.getClickTrackingUrl() != null) {
				moPubAdUnit = getValue(response.getClickTrackingUrl(),"ad_unit_id");
			}
			if (moPubAdUnit == null) {
				return null;
			}
			MWMoPubAdInfo info = new MWMoPubAdInfo(moPubAdUnit);
			String resp = response.getResponse();
			if (resp != null) {
				if (resp.indexOf("<VAST") != -1 || resp.indexOf("&lt;VAST") != -1) {		//html encoded
					info.adType = "vast";
				}
			}
			if (response.getVASTVideoPlayer()) {
				info.adType = "vast";
			}
			if (info.adType == null) {
				info.adType = response.getAdType();
			}
			String url = response.getClickTrackingUrl();
			if (url == null) {
				url = response.getImpressionTrackingUrl();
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
	 * Example: "a=1&ad_unit_id=xyz&b=2" with "ad_unit_id" yields "xyz"; the rest of the string is
	 * returned when no & follows, and null when the name is absent.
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
	
	/**
	 * Prices longer than 15 characters are discarded. A non-numeric partner or campaign ID throws,
	 * and the empty catch then leaves every later field unset.
	 */
	public static void parse(String url, MWMoPubAdInfo info) {
		try {
			String decoded = URLDecoder.decode(url, "UTF-8");
			info.adDomain = getValue(decoded,"ad_domain");
			info.bidderName = getValue(decoded,"bidder_name");
			info.bidPrice = getValue(decoded,"bid_price");
			info.chargePrice = getValue(decoded,"charge_price");
			info.createiveID = getValue(decoded,"creative_id");
			if (info.bidPrice != null) { 
       			if (info.bidPrice.length() > 15) {
       				info.bidPrice = null;
       			}
			}
			if (info.chargePrice != null) {
       			if (info.chargePrice.length() > 15) {
       				info.chargePrice = null;
       			}
			}
			String value = getValue(decoded,"partner_id");
			if (value != null) {
				if (value.length() > 0) {
					info.partnerID = Integer.parseInt(value);
				}
			}
			value = getValue(decoded,"campaign_id");
			if (value != null) {
				if (value.length() > 0) {
					info.campaignID = Integer.parseInt(value);
				}
			}
			info.ad_request_id = getValue(decoded,"ad_request_id");
		} catch (Throwable e) {

		}
	}		
		
}
