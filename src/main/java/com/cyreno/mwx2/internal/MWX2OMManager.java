/*
 * Wraps the Open Measurement SDK for one ad. It activates the SDK once per process, then builds
 * either an HTML display session around a WebView or a native video session whose verification
 * scripts come from a JSON vendor string, and forwards impression and playback events to that
 * session. Calls need this order: setOmEnabled and activate, then the create, start, event and end
 * methods. A failure while creating or starting a session clears the per-instance enabled flag,
 * which silences every later call. isEnabled also reads a static options switch and the static
 * activation state shared by all instances. Native sessions need the service script in the static
 * omidJS, which a background download fills.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.iab.omid.library.mobilityware.Omid;
import com.iab.omid.library.mobilityware.adsession.AdEvents;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.AdSessionConfiguration;
import com.iab.omid.library.mobilityware.adsession.AdSessionContext;
import com.iab.omid.library.mobilityware.adsession.CreativeType;
import com.iab.omid.library.mobilityware.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.mobilityware.adsession.ImpressionType;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.Partner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;
import com.iab.omid.library.mobilityware.adsession.media.InteractionType;
import com.iab.omid.library.mobilityware.adsession.media.MediaEvents;
import com.iab.omid.library.mobilityware.adsession.media.Position;
import com.iab.omid.library.mobilityware.adsession.media.VastProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MWX2OMManager is an object that manages the OM SDK for the given
 * MW SDK ad being displayed.
 */
public class MWX2OMManager {
    private static final String TAG = MWX2OMManager.class.getSimpleName();
    private Context context;
    /**
     * Built by createDisplaySession and read by startDisplaySession when it creates webAdSession.
     */
    private AdSessionContext webAdSessionContext = null;
    private AdSessionConfiguration webAdSessionConfiguration = null;
    /**
     * Set only when omidJS holds a script, so it can stay null even after createVideoSession
     * succeeds in parsing vendors.
     */
    private AdSessionContext videoAdSessionContext = null;
    private AdSession webAdSession = null;
    private AdSession videoAdSession = null;
    private AdEvents adEvents;
    private MediaEvents mediaEvents = null;
    private SettingsContentObserver settingsContentObserver;
    /**
     * Per-instance switch that any failed create or start step sets back to false.
     */
    private boolean isEnabled = false;
    /**
     * Either a single JSON object or, if it starts with "[", a JSON array of vendor objects.
     */
    private String vendorValues;
    /**
     * The three quartile flags make each quartile report once per video; startVideoSession and
     * endVideoSession reset them.
     */
    private boolean firstQuartileViewed = false;
    private boolean midpointViewed = false;
    private boolean thirdQuartileViewed = false;
    private boolean isComplete;
    /**
     * Pairs pause with resume, so a second pause without a resume is not reported.
     */
    private boolean isPaused;
    private boolean hasStarted;
    private String adType;
    private boolean skipSent;
    /**
     * Built in createVideoSession and passed to the loaded event in fireVideoEvent.
     */
    private VastProperties vProps = null;

    /**
     * MWX2OMManager constructor.
     *
     * @param context context used to reach the application context
     */
    MWX2OMManager(Context context) {
        this.context = context;
    }


    // Set this flag to true to download the OM SDK script
    public static boolean downloadOMScript = false;

    private static final String OM_JS_URL = "https://om.adsdk.example/v1.5/Service/omsdk-v1.js";

    /**
     * Filled by GetJavascriptFromNetworkTask.onPostExecute; it stays null until a download
     * succeeds, and null or empty blocks native session contexts.
     */
    protected static String omidJS;

    /**
     * Shared by every instance, so a single successful activation serves them all.
     */
    private static boolean sActivated;

    /**
     * Process-wide switch that isEnabled combines with the instance flag and activation state.
     */
    private static boolean enableOMFromOptions = true;

    public static void setEnableOMFromOptions(boolean enabled) {
        enableOMFromOptions = enabled;
    }

    /**
     * Setter for the enabled boolean value for the OM manager.
     *
     * @param isEnabled The value to set
     */
    void setOmEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Activates the OM SDK once and returns whether it is active.
     *
     */
    boolean activate() {
        // Activation is attempted only while sActivated is false, and later calls return the
        // cached result. An exception resets it to false, so the next call tries again.
        try {
            if (!sActivated) {
                Log.i("MWX2", "OM version " + Omid.getVersion());
                Omid.activate(context.getApplicationContext());
                sActivated = Omid.isActive();
                logEvent("activate", sActivated);
            }
            return sActivated;
        } catch (Exception e) {

            sActivated = false;
            logEvent("activate", sActivated);

            return false;
        }
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    void setVendorValues(String vendorValues) {
        // A null argument leaves any earlier vendor string in place rather than clearing it.
        if(vendorValues == null)
            return;
        this.vendorValues = vendorValues.trim();
    }

    public void createDisplaySession(WebView webView, String sdkVersion){

        if(!isEnabled()) {
            return;
        }

        if (sActivated) {
            try{

                webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(Partner.createPartner("ExampleSoft", sdkVersion), webView, null, "");
                // Display configuration: impressions are owned by native code, no owner is set for
                // media events, and verification scripts are not isolated.
                webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false);
                logEvent("createDisplaySession", true);
            }catch(Exception e) {
                isEnabled = false;
                logEvent("createDisplaySession", false);
            }
        }
    }

    void startDisplaySession(WebView webView, ImageButton closeButton) {

        if(!isEnabled()) {
            return;
        }

        try{
            // An existing session is reused; a new one is built only from the context and
            // configuration that createDisplaySession left.
            if (webAdSession == null) {
                webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
            }

            // Registering the close button as a friendly obstruction keeps it from counting
            // against the ad's viewability.
            if(closeButton != null) {
                webAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);
            }

            // The ad view is registered before start so the session measures it from the
            // beginning.
            webAdSession.registerAdView(webView);
            webAdSession.start();
            logEvent("startDisplaySession", true);
        } catch (Exception e){
            isEnabled = false;
            logEvent("startDisplaySession", false);
        }
    }

    void recordWebImpressionEvent() {

        if(!isEnabled()) {
            return;
        }

        try{
            if (webAdSession != null) {
                // A fresh AdEvents is made on each call, and loaded is sent before
                // impressionOccurred.
                AdEvents displayAdEvents = AdEvents.createAdEvents(webAdSession);
                displayAdEvents.loaded();
                displayAdEvents.impressionOccurred();
            }
            // Success is logged even when no display session existed and nothing was sent.
            logEvent("recordWebImpressionEvent", true);
        }catch(Exception e) {
            logEvent("recordWebImpressionEvent", false);
        }
    }

    public void endDisplaySession() {
        if(!isEnabled()) {
            return;
        }

        try{
            if (webAdSession != null) {
                webAdSession.finish();
                // Clearing the field lets a later startDisplaySession build a new session from the
                // kept context and configuration.
                webAdSession = null;
                logEvent("endDisplaySession", true);
            }
        } catch(Exception e){
            logEvent("endDisplaySession", false);
        }
    }

    /**
     * Parses vendorValues as a JSON array. Each element needs vendorKey and vendorURL, and params
     * defaults to "{}". The first error stops the loop and keeps the entries already added: for an
     * array of two vendors where the second lacks vendorURL, the list ends with one resource and
     * OM stays enabled.
     */
    private void handleMultipleOM(List<VerificationScriptResource> verificationScriptResourceList) {
        try {
            JSONArray vendorArray = new JSONArray(this.vendorValues);

            for (int i=0; i<vendorArray.length(); i++) {
                JSONObject vendor = vendorArray.getJSONObject(i);

                String vendorKey = vendor.getString("vendorKey");

                String params = "{}";
                try {
                    params = vendor.getString("params");
                } catch (Throwable ignore){
                }
                String vendorURL = vendor.getString("vendorURL");

                if(vendorURL != null) {
                    VerificationScriptResource vendorScript = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, new URL(vendorURL), params);

                    verificationScriptResourceList.add(vendorScript);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void createVideoSession(View adView, ImageButton closeButton, String sdkVersion) {

        if(!isEnabled()) {
            return;
        }

        if (sActivated) {

            // With no vendor string there is nothing to verify, so OM is disabled for this
            // instance.
            if(vendorValues == null || vendorValues.isEmpty()){
                isEnabled = false;
                logEvent("createVideoSession - Invalid vendorValues", false);
                return;
            }

            try{

                Partner partner = Partner.createPartner("ExampleSoft", sdkVersion);

                List<VerificationScriptResource> verificationScriptResourceList = new ArrayList<>();

                // A leading "[" picks the array form; setVendorValues trimmed the string, so
                // leading whitespace cannot hide it.
                if (vendorValues.startsWith("[")) {
                    handleMultipleOM( verificationScriptResourceList);
                } else {
                    // Single-object form. A parse error here reaches the outer catch and disables
                    // OM, unlike the array path, which only prints it.
                    JSONObject vendors = new JSONObject(vendorValues);

                    String vendorKey = vendors.getString("vendorKey");

                    String params = "{}";
                    try {
                        params = vendors.getString("params");
                    } catch (Throwable ignore){
                    }
                    String vendorURL = vendors.getString("vendorURL");

                    if(vendorURL != null) {
                        VerificationScriptResource vendor = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, new URL(vendorURL), params);

                        verificationScriptResourceList.add(vendor);
                    }
                }

             // Without a downloaded service script no new context is built and no session is
             // created, so startVideoSession later throws and disables OM.
             if (omidJS != null && !omidJS.isEmpty())
                videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omidJS, verificationScriptResourceList, null, null);

                // In a video configuration both impressions and media events are owned by native
                // code.
                AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false);

                // The session is built only once until endVideoSession clears it. The close button
                // is registered as a friendly obstruction alongside the ad view.
                if (videoAdSession == null && videoAdSessionContext != null) {
                    videoAdSession = AdSession.createAdSession(adSessionConfiguration, videoAdSessionContext);
                    videoAdSession.registerAdView(adView);
                    videoAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);

                    // adType must be set beforehand; a null value throws here, and the catch
                    // disables OM.
                    if (adType.equals("rewarded_video")) {
                        // Rewarded video is described as non-skippable. Other types are skippable
                        // after DEFAULT_SKIP_TIME seconds, and both are autoplay and standalone.
                        vProps = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
                    } else {
                        vProps = VastProperties.createVastPropertiesForSkippableMedia(DEFAULT_SKIP_TIME, true, Position.STANDALONE);
                    }

                    // Event objects are tied to this session and are dropped again in
                    // endVideoSession.
                    adEvents = com.iab.omid.library.mobilityware.adsession.AdEvents.createAdEvents(videoAdSession);
                    mediaEvents = MediaEvents.createMediaEvents(videoAdSession);

                    logEvent("createVideoSession", true);
                }
            }catch(Exception e) {
                logEvent("createVideoSession", false);
                isEnabled = false;
            }
        }
    }

    void startVideoSession() {

        if(!isEnabled()){
            return;
        }
        try{
            //reset booleans for new video
            firstQuartileViewed = false;
            midpointViewed = false;
            thirdQuartileViewed = false;

            skipSent = false;

            // If createVideoSession built no session, this throws and OM is disabled for this
            // instance before any observer is registered.
            videoAdSession.start();

            // The observer watches all of Settings.System and its descendants, so any system
            // setting change, not only volume, reaches onChange.
            settingsContentObserver = new SettingsContentObserver(new Handler());
            context.getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsContentObserver);
            // The loaded event carrying vProps is sent only after the session has started.
            fireVideoEvent(VideoEvent.AD_LOADED);

            logEvent("startVideoSession", true);
        }catch(Exception e) {
            isEnabled = false;
            logEvent("startVideoSession", false);
        }
    }

    void recordNativeImpressionEvent(){

        if(!isEnabled()) {
            return;
        }

        try{
            if (videoAdSession != null) {
                /*adEvents is normally created in createVideoSession; create it here if it is still null.*/
                if(adEvents == null){
                    adEvents = com.iab.omid.library.mobilityware.adsession.AdEvents.createAdEvents(videoAdSession);
                }
                // The impression is skipped when no video session exists, but success is still
                // logged.
                adEvents.impressionOccurred();
            }
            logEvent("recordNativeImpressionEvent", true);
        }catch(Exception e) {
            logEvent("recordNativeImpressionEvent", false);
        }
    }

    private void fireEventAdjustVolume() {
        if(!isEnabled()) {
            return;
        }
        try {
            if (mediaEvents != null) {
                //TODO Update the volume level send to mediaEvents.volumeChange when we have a valid way to get it
                mediaEvents.volumeChange(1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void fireVideoEvent(VideoEvent event) {
        if(!isEnabled()) {
            return;
        }

        // Events are dropped silently before createVideoSession builds mediaEvents and after
        // endVideoSession clears it, including AD_LOADED.
        if (mediaEvents != null) {

            try {
                switch (event) {
                    case AD_LOADED:
                        if (adEvents != null) {
                            adEvents.loaded(vProps);
                        }
                        break;
                    case AD_STARTED:
                        hasStarted = true;
                        isComplete = false;
                        // The arguments give a duration of 1 and a player volume of 1.
                        mediaEvents.start(1, 1);
                        break;
                    case AD_FIRST_QUARTILE:
                        if (!firstQuartileViewed) {
                            mediaEvents.firstQuartile();
                            firstQuartileViewed = true;
                        }
                        break;
                    case AD_MIDPOINT:
                        if (!midpointViewed) {
                            mediaEvents.midpoint();
                            midpointViewed = true;
                        }
                        break;
                    case AD_THIRD_QUARTILE:
                        if (!thirdQuartileViewed) {
                            mediaEvents.thirdQuartile();
                            thirdQuartileViewed = true;
                        }
                        break;
                    case AD_COMPLETE:
                        isComplete = true;
                        mediaEvents.complete();
                        break;
                    case AD_PAUSED:
                        // A pause is reported only before the third quartile and only once until a
                        // resume.
                        if (!isPaused && !thirdQuartileViewed) {
                            mediaEvents.pause();
                            isPaused = true;
                        }
                        break;
                    case AD_RESUMED:
                        if (isPaused) {
                            mediaEvents.resume();
                            isPaused = false;
                        } else {
                            // A resume with no pending pause acts as the first start, because
                            // hasStarted is set only by AD_STARTED.
                            if(!hasStarted) {
                                fireVideoEvent(VideoEvent.AD_STARTED);
                            }
                        }
                        break;
                    case AD_SKIPPED:
                        // A skip is ignored once the ad has completed, and it is sent at most once
                        // per video.
                        if (!isComplete) {
                            if (!skipSent) {
                                skipSent = true;
                                mediaEvents.skipped();
                            }
                        }
                        break;
                    case AD_CLICKED:
                        mediaEvents.adUserInteraction(InteractionType.CLICK);
                        break;
                    case AD_VOLUME_CHANGED:
                        fireEventAdjustVolume();

                        break;
                    default:
                        //If the caller tries to send an event we didn't expect, just ignore it.
                        Log.d(TAG, "Unexpected video event: " + event.getEventName());
                }//switch
                // Success is logged even when a guard above kept the event from being sent.
                logEvent("fireVideoEvent: " + event.getEventName(), true);
            } catch (Exception e) {
                logEvent("fireVideoEvent: " + event.getEventName() + " : " + e.getMessage(), false);
            }
        }//if
    }

    public void endVideoSession() {

      if(!isEnabled()) {
          return;
      }

      try{
            if (videoAdSession != null) {
                videoAdSession.finish();
                videoAdSession = null;
                adEvents = null;
                mediaEvents = null;
                firstQuartileViewed = false;
                midpointViewed = false;
                thirdQuartileViewed = false;
                skipSent = false;
                // Unregisters the observer that startVideoSession registered, after the session
                // and event objects have been released.
                context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
                logEvent("endVideoSession", true);
            }
        } catch(Exception e){
            logEvent("endVideoSession", false);
        }//catch
    }

    private void logEvent(String eventName, boolean result) {
        String successful = result ? "SUCCESSFUL" : "FAILED";
        String logString;
        // Locale.US keeps the format stable, for example "endVideoSession: SUCCESSFUL.".
        logString = String.format(Locale.US, "%s: %s.",eventName, successful);
        Log.d(TAG, logString);
    }


    public boolean isEnabled() {
        // All three must hold. If activation failed, every guarded method returns early even after
        // setOmEnabled(true).
        return enableOMFromOptions && isEnabled && sActivated;
    }

    static void downloadJavascript(){
        // A fetch starts only while no script is stored. The result arrives later, so video
        // sessions created before then get no context.
        if (omidJS == null || omidJS.isEmpty()) {
            if (downloadOMScript) {
                new GetJavascriptFromNetworkTask().execute();
            }
        }
    }

    /**
     * Playback events accepted by fireVideoEvent; each carries an id and the name used in log
     * lines.
     */
    public enum VideoEvent {
        AD_LOADED(1, "LoadedEvent"),
        AD_STARTED(2, "StartedEvent"),
        AD_FIRST_QUARTILE(3, "FirstQuartileEvent"),
        AD_MIDPOINT(4, "MidpointEvent"),
        AD_THIRD_QUARTILE(5, "ThirdQuartileEvent"),
        AD_COMPLETE(6, "CompleteEvent"),
        AD_PAUSED(7, "PausedEvent"),
        AD_RESUMED(8, "ResumeEvent"),
        AD_SKIPPED(9,"SkippedEvent"),
        AD_CLICKED(10,"ClickEvent"),
        AD_VOLUME_CHANGED(11,"VolumeChangeEvent") ;

        private Integer id;
        private String eventName;

        VideoEvent(Integer id, String eventName) {

            this.id = id;
            this.eventName = eventName;
        }

        public String getEventName() {

            return eventName;
        }

        public Integer getId() {

            return id;
        }
    }

    /**
     * Skip offset in seconds for non-rewarded video VAST properties.
     */
    private static final int DEFAULT_SKIP_TIME = 5;

    static class GetJavascriptFromNetworkTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... objects) {
            try {
                // Reads the script line by line from the fixed URL on a background thread.
                HttpURLConnection con = (HttpURLConnection) new URL(OM_JS_URL).openConnection();
                StringBuilder response = new StringBuilder();
                String responseLine;

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                // readLine drops line terminators, so "\n" is added back to keep line comments in
                // the script from swallowing the following line.
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine).append("\n");
                }

                return response.toString();
            } catch (Exception e) {
                Log.d("MBW", "Failed to download Omid JS", e);
            }
            // On failure the task yields null, and onPostExecute stores it, so a later
            // downloadJavascript tries again.
            return null;
        }

        @Override
        protected void onPostExecute(String store) {
            // Runs on the main thread and overwrites the shared script for every instance.
            MWX2OMManager.omidJS = store;
        }
    }

    /**
     * Inner class bound to this manager; each system setting change becomes a volume event while
     * OM is enabled.
     */
    public class SettingsContentObserver extends ContentObserver {

        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if(isEnabled()) {
                fireEventAdjustVolume();
            }
        }
    }

}
