package com.cyreno.advertising;

/**
 * The Amazon ad source. This version has no Amazon SDK: only the app id that the controller clears is here.
 */
public class MWAmazonAdapter extends MWAdNetAdapter {
	protected static String amAppID;
}
