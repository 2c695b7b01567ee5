package com.cyreno.advertising;

/**
 * Hears the outcome of a test request made with requestAdFromSource.
 */
public interface AdTestListener2 {
	void requestSuccessfull(String sourceName);

	void requestFailed(String sourceName, String errorMessage);
}
