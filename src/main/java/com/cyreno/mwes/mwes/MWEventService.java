package com.cyreno.mwes.mwes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwid.MWIDController;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The event service behind MWESController. Events are queued per service and table with their
 * properties (plus the running session's id and the time they were added) and uploaded to the
 * endpoint as JSON: one POST per service and table, at most maxUploadEventsAtOnce events each,
 * {"appKey","userEmail","userFamily","version","mwid","service","table","events":[...]}.
 * A failed upload puts its events back at the head of the queue for the next upload.
 */
public class MWEventService {

	private static final String TAG = "MWEventService";
	/** The service name of the events queued through addMWESEvent. */
	public static final String MWES_SERVICE = "MWES";

	public static MWEventService sharedInstance;

	private static String endpoint = "https://mwes.example/mwes/events";
	private static String version = MWESController.VERSION;
	private static boolean logging = false;
	private static ScheduledExecutorService autoUpload;

	private static final ThreadFactory DAEMON = r -> {
		Thread t = new Thread(r, TAG);
		t.setDaemon(true);
		return t;
	};

	private final ExecutorService uploader = Executors.newSingleThreadExecutor(DAEMON);
	/** Queued events by [service, table], oldest first; service null is the app's (appKey). */
	private final LinkedHashMap<List<String>, List<Map<String, Object>>> queue = new LinkedHashMap<>();

	private String appKey;
	private String userEmail;
	private String userFamily;
	private MWCallback callback;

	private int uploadTimeout = 30;         // seconds, 0 waits without limit
	private int maxUploadEventsAtOnce = 50; // 0 sends all of a table at once
	private int uploadContinueDelayMS = 0;

	private String sessionId;
	private String sessionTable;
	private long sessionStart;

	/**
	 * The shared instance, made on first use: events added before initMWES are kept and uploaded
	 * after it.
	 */
	public static synchronized MWEventService sharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new MWEventService();
		return sharedInstance;
	}

	/**
	 * Sets up the shared instance; the values go with each upload, and the callback hears the result
	 * of each uploadEvents().
	 */
	public static MWEventService initMWES(Context context, String appKey, String userEmail, String userFamily, MWCallback callback) {
		MWEventService service = sharedInstance();
		synchronized (service) {
			service.appKey = appKey;
			service.userEmail = userEmail;
			service.userFamily = userFamily;
			service.callback = callback;
		}
		log("initMWES " + appKey + " " + userEmail + " " + userFamily);
		return service;
	}

	public static void setMWESVersion(String clientVersion) {
		version = clientVersion;
	}

	/** @throws java.net.MalformedURLException if endpoint is no URL */
	public static void setEndpoint(String endpoint) throws Exception {
		new URL(endpoint);
		MWEventService.endpoint = endpoint;
	}

	public static void setLogging(boolean shouldLog) {
		logging = shouldLog;
	}

	/** Uploads the queue every loopMinutes; 0 or less stops it. */
	public static synchronized void enableAutoUploadEvents(int loopMinutes) {
		if (autoUpload != null)
			autoUpload.shutdownNow();
		autoUpload = null;
		if (loopMinutes > 0) {
			autoUpload = Executors.newSingleThreadScheduledExecutor(DAEMON);
			autoUpload.scheduleWithFixedDelay(() -> sharedInstance().uploadEvents(), loopMinutes, loopMinutes, TimeUnit.MINUTES);
		}
	}

	private static void log(String message) {
		if (logging)
			Log.d(TAG, message);
	}

	public String getDefaultTable() {
		return MWESController.DEFAULT_TABLE;
	}

	public void setEventUploadTimeout(int timeout) {
		uploadTimeout = timeout;
	}

	public void setMaxUploadEventsAtOnce(int max) {
		maxUploadEventsAtOnce = max;
	}

	public void setEventUploadContinueDelayMS(int delay) {
		uploadContinueDelayMS = delay;
	}

	/** Queues an event of the app's own service. */
	public void addEvent(String tableName, Map<String, Object> event) {
		queue(null, tableName, event);
	}

	/** Queues an event of the event service itself (service MWES_SERVICE). */
	public void addMWESEvent(Map<String, Object> event, String tableName) {
		queue(MWES_SERVICE, tableName, event);
	}

	private synchronized void queue(String service, String tableName, Map<String, Object> event) {
		HashMap<String, Object> queued = new HashMap<>(event);
		if (sessionId != null)
			queued.put("session_id", sessionId);
		queued.put("event_time", System.currentTimeMillis());
		queue.computeIfAbsent(Arrays.asList(service, tableName), k -> new ArrayList<>()).add(queued);
	}

	/** Starts a new session and queues its start event in tableName. */
	public synchronized void startSession(String tableName) {
		sessionId = UUID.randomUUID().toString();
		sessionTable = tableName;
		sessionStart = System.currentTimeMillis();
		HashMap<String, Object> event = new HashMap<>();
		event.put("mwes_session_event", "SessionStart");
		addEvent(tableName, event);
	}

	/** Queues the running session's end event, with its length in seconds, in tableName. */
	public synchronized void endSession(String tableName) {
		if (sessionId == null)
			return;
		HashMap<String, Object> event = new HashMap<>();
		event.put("mwes_session_event", "SessionEnd");
		event.put("session_length", (System.currentTimeMillis() - sessionStart) / 1000);
		addEvent(tableName, event);
		sessionId = null;
	}

	public synchronized String getSessionId() {
		return sessionId;
	}

	/** The app went to the background: the running session ends and the queue is uploaded. */
	public void appToBackgroundCallback() {
		synchronized (this) {
			endSession(sessionTable);
		}
		uploadEvents();
	}

	/** Uploads the queue in the background; the callback given to initMWES hears the result. */
	public void uploadEvents() {
		uploadEventsWithCallback(callback);
	}

	/** Uploads the queue in the background; the callback, if any, hears the result on the main thread. */
	public void uploadEventsWithCallback(final MWCallback callback) {
		uploader.execute(() -> {
			boolean ok = upload();
			if (callback != null)
				new Handler(Looper.getMainLooper()).post(() -> {
					if (ok)
						callback.onSuccess();
					else
						callback.onError();
				});
		});
	}

	private boolean upload() {
		while (true) {
			List<String> key;
			List<Map<String, Object>> batch;
			synchronized (this) {
				if (queue.isEmpty())
					return true;
				key = queue.keySet().iterator().next();
				List<Map<String, Object>> events = queue.get(key);
				int n = maxUploadEventsAtOnce > 0 ? Math.min(maxUploadEventsAtOnce, events.size()) : events.size();
				batch = new ArrayList<>(events.subList(0, n));
				events.subList(0, n).clear();
				if (events.isEmpty())
					queue.remove(key);
			}
			if (!post(key, batch)) {
				synchronized (this) {
					queue.computeIfAbsent(key, k -> new ArrayList<>()).addAll(0, batch);
				}
				return false;
			}
			synchronized (this) {
				if (queue.isEmpty())
					return true;
			}
			try {
				Thread.sleep(uploadContinueDelayMS);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private boolean post(List<String> key, List<Map<String, Object>> events) {
		HttpURLConnection con = null;
		try {
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("appKey", appKey);
			body.put("userEmail", userEmail);
			body.put("userFamily", userFamily);
			body.put("version", version);
			body.put("mwid", MWIDController.getCachedMWID());
			body.put("service", key.get(0) == null ? appKey : key.get(0));
			body.put("table", key.get(1));
			body.put("events", events);
			byte[] bytes = JSON.std.asBytes(body);

			con = (HttpURLConnection) new URL(endpoint).openConnection();
			con.setConnectTimeout(uploadTimeout * 1000);
			con.setReadTimeout(uploadTimeout * 1000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; utf-8");
			con.setDoOutput(true);
			try (OutputStream os = con.getOutputStream()) {
				os.write(bytes);
			}
			int rsp = con.getResponseCode();
			log("upload " + key + " " + events.size() + " events: " + rsp);
			return rsp == HttpURLConnection.HTTP_OK;
		} catch (Throwable t) {
			Log.w(TAG, "upload " + key + " failed: " + t);
			return false;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
}
