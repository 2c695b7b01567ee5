package com.cyreno.advertising;

/**
 * The Amazon bidder source. This version has no Amazon SDK, so it makes no bid and gives no keywords.
 */
public class MWAmazonBidderAdapter extends MWAdNetAdapter {
	void requestAmazonBid() {
	}

	String getAmazonKeywords(double price) {
		return null;
	}
}
