package com.cyreno.mwes;

import android.content.Context;
import android.util.Log;

import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.fasterxml.jackson.jr.ob.JSON;
import com.cyreno.mwes.mwid.MWIDController;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles logic for controlling client applications connection to MWES
 */
public class MWESController {

	public final static String VERSION = "1.5.7";
	public final static String DEFAULT_DATABASE = "android_mwestester";
	public final static String DEFAULT_TABLE = "ad_data";
	public final static int DEFAULT_MAX_CACHE_SIZE = 5;
	public static String deviceAdvertisingId;
	public static Boolean isLimitAdTracking;

	public static String TAG = "MWESController";
	private static boolean logging = false;

	public static StringBuffer criticalError;

	public static void setMWESVersion(String clientVersion) {
		MWEventService.setMWESVersion(clientVersion);
	}

	public static void setEndpoint(String endpoint) throws Exception {
		MWEventService.setEndpoint(endpoint);
	}

	/**
	 * Initialize the MWES library, requesting the MWID and the geo location first.
	 *
	 * @param context Your application's context.
	 * @param appKey Your applications MWES app key.
	 * @param userEmail The user email passed to MWES.
	 * @param userFamily The user family passed to MWES.
	 * @param callback The callback passed to the MWID request and to MWES.
	 */
	public static MWEventService initMWES(final Context context, final String appKey, final String userEmail, final String userFamily, final MWCallback callback) {

		// The MWID and geo requests start before the event service is initialized. The geo request
		// starts a background fetch only when the cached country code is stale or the last fetch
		// failed, so this call does not wait for it.
		new MWIDController(context, callback).requestMWID();
		GeoController.requestGeoLocation(context);

		return com.cyreno.mwes.mwes.MWEventService.initMWES(context, appKey, userEmail, userFamily, callback);
	}

	/**
	 * Gets the MWID generated from MWES.
	 *
	 * @return MWID which can be used as a unique device identifier.
	 */
	public static String getMWID() {
		return MWIDController.getCachedMWID();
	}

	/**
	 * Gets the country iso code from the geo endpoint, or from the sim card or locale in the event of a failure.
	 *
	 * @return country iso code e.g. US
	 */
	public static String getCountryISOCode(Context context) {
		return GeoController.getCountryISOCode(context);
	}

	/**
	 * @return device advertising id if it has been gathered
	 */
	public static String getDeviceAdvertisingId() {
		return deviceAdvertisingId;
	}

	/**
	 * Enables interval based auto upload of events.
	 * @param loopMinutes interval between events upload attempts.
	 */
	public static void enableAutoUploadEvents(int loopMinutes) {
		MWEventService.enableAutoUploadEvents(loopMinutes);
	}

	/**
	 * Starts a session with the default table name: ad_data
	 */
    public static void startSession() {
		startSession(DEFAULT_TABLE);
	}

	/**
	 * Starts a session.
	 * @param tableName - the table name you wish to write to.
	 */
	public static void startSession(String tableName) {
		MWEventService.sharedInstance().startSession(tableName);
	}

	/**
	 * Ends a session with the default table name: ad_data
	 */
    public static void endSession() {
		endSession(DEFAULT_TABLE);
	}

	/**
	 * End a session.
	 *
	 * @param tableName - the table name you wish to write to.
	 */
	public static void endSession(String tableName) {
		MWEventService.sharedInstance.endSession(tableName);
	}

	/**
	 * Gets to the current sessions ID.
	 *
	 * @return the session ID.
	 */
	public static String getSessionID() {
		return MWEventService.sharedInstance().getSessionId();
	}

	/**
	 * Adds an Event to specified "tableName" field
	 *
	 * @param event - map containing the event to send.
	 * @param tableName - table name.
	 */
	public static void addEvent(HashMap<String, Object> event, String tableName) {
		MWEventService.sharedInstance().addEvent(tableName, event);
	}

	/**
	 * Adds an Event to the default table "ad_data"
	 *
	 * @param event - map containing the event to send.
	 */
    public static void addEvent(HashMap<String, Object> event) {
		MWEventService.sharedInstance().addEvent(DEFAULT_TABLE, event);
	}

	/**
	 * Adds an Event JSON string to the specified table
	 *
	 * @param jsonEvent - the JSON string representing the event to add
	 * @param tableName - table name
	 */
	public static void addEventFromJson(String jsonEvent, String tableName) {
		// Null or empty input is rejected without adding an event. Each rejection goes through
		// logError, which also queues a debug event in the MWESDebugEvents table.
		if (jsonEvent == null || jsonEvent.isEmpty()) {
			logError("addEventFromJson: JSON event string is null or empty");
			return;
		}
		
		if (tableName == null || tableName.isEmpty()) {
			logError("addEventFromJson: Table name is null or empty");
			return;
		}
		
		// Any parse exception is caught and logged here, so malformed JSON never reaches the
		// caller as an exception.
		try {
			// Convert JSON string to Map
			Map<String, Object> eventMap = JSON.std.mapFrom(jsonEvent);
			
			if (eventMap != null) {
				// Use the existing addEvent method with the parsed map
				MWEventService.sharedInstance().addEvent(tableName, eventMap);
			} else {
				logError("addEventFromJson: Failed to parse JSON - result was null");
			}
		} catch (Exception e) {
			logError("addEventFromJson: Failed to parse event JSON: " + e.getMessage());
		}
	}

	/**
	 * Adds an Event through the event service's MWES event path
	 *
	 * @param event - the map representing the event to add
	 * @param tableName - table name
	 */
	public static void addEventWithServiceName(HashMap<String, Object> event, String tableName) {
		MWEventService.sharedInstance().addMWESEvent(event, tableName);
	}

	/**
	 * Forces a upload of any pending events to MWES
	 */
	public static void uploadEvents() {
		MWEventService.sharedInstance().uploadEvents();
	}

	/**
	 * Enables logging to Android Log
	 * @param shouldLog - set to true to enable logging
	 */
	public static void setLogging(boolean shouldLog) {
		// The flag is also passed to the event service so both layers log or stay quiet together.
		logging = shouldLog;
		MWEventService.setLogging(logging);
	}

	/**
	 * Only debug output depends on the logging flag. logError and logCriticalError write to the
	 * Android log whether or not logging is enabled.
	 */
	public static void log(String message) {
		if (logging)
			Log.d(TAG, message);
	}


	/**
	 * Every error is both logged and queued as an event, so it is uploaded even when logging is
	 * off.
	 */
	public static void logError(String errMsg) {
		Log.e(TAG, errMsg);
		addMWESEvent(errMsg);
	}

	/**
	 * Each critical message is written to the log three times and appended to criticalError. That
	 * buffer keeps every message since the first call, separated by newlines, and this class never
	 * clears it.
	 */
	public static void logCriticalError(final String errMsg, final Throwable error) {
		for (int i = 0; i < 3; i++)
			Log.e(TAG, "*CRITICAL ERROR:" + errMsg);

		if (criticalError == null)
			criticalError = new StringBuffer(errMsg);
		else {
			criticalError.append("\n");
			criticalError.append(errMsg);
		}

		// The throwable's message goes into the uploaded debug text only when a throwable is
		// given. Its stack trace is printed only to standard error.
		if (error != null) {
			error.printStackTrace();
			addMWESEvent("*CRITICAL ERROR:" + errMsg + " - " + error.getMessage());
		} else
			addMWESEvent("*CRITICAL ERROR:" + errMsg);
	}

	/*
	 * Upload simple error events for debugging
	 */
	public static void addMWESEvent(String errMsg) {
        // Every Throwable is caught so that reporting an error can never throw into the caller.
        try {
	        HashMap<String, Object> event = new HashMap<String, Object>();
	        event.put("mwes_session_event", "MWESEvent");
	        event.put("debug_message", errMsg);
	        MWESController.addEvent(event, "MWESDebugEvents");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

	/**
	 * Sets the event upload timeout
	 * @param timeout - event timeout, any value less than 0 will default to 0
	 */
	public static void setEventUploadTimeout(int timeout) {
		// Negative values become 0 before reaching the service, so -5 becomes 0. The batch size
		// and the continue delay below follow the same rule.
		if (timeout < 0)
			timeout = 0;

		MWEventService.sharedInstance().setEventUploadTimeout(timeout);
	}

	/**
	 * Sets the maximum number of events to upload in one batch
	 * @param maxEventUpload - maximum number of events, any value less than 0 will default to 0
	 */
	public static void setEventUploadCountMax(int maxEventUpload) {
		if (maxEventUpload < 0)
			maxEventUpload = 0;

		MWEventService.sharedInstance().setMaxUploadEventsAtOnce(maxEventUpload);
	}

	/**
	 * Delay time before looping to the next upload.
	 * @param delay delay in milliseconds, any value less than 0 will default to 0
	 */
	public static void setEventUploadContinueDelayMS(int delay) {
		if (delay < 0)
			delay = 0;

		MWEventService.sharedInstance().setEventUploadContinueDelayMS(delay);
	}

}
