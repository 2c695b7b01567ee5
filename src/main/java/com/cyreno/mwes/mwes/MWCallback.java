package com.cyreno.mwes.mwes;

/**
 * Answers of the MWID request and of event uploads.
 */
public interface MWCallback {

	/** The MW user id, once it is known (fetched, cached or made offline). */
	void onMWIDReceived(String mwid);

	/** An event upload went through. */
	void onSuccess();

	/** An event upload failed; its events stay queued for the next upload. */
	void onError();
}
