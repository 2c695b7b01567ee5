/*
 * Exercises MWESController end to end against the local server. Each test starts from
 * freshProcess, queues events through the controller, triggers an upload and polls with await
 * until the server endpoints or the Heard callback show the result. Assertions compare
 * serverEvents strings, which drop event_time and session_id and sort the keys. Fields that vary
 * from run to run are checked separately where they matter.
 */
package com.cyreno.mwes;

import static com.cyreno.mwes.MwesTestSupport.await;
import static com.cyreno.mwes.MwesTestSupport.serverEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.cyreno.mwes.MwesTestSupport.Heard;
import com.cyreno.mwes.mwes.MWEventService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.LocalServer;
import standin.MwesEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MWESControllerTest {
    /**
     * Records the callback calls of one test. JUnit creates a new test object for each method, so
     * every test starts with an empty list.
     */
    private final Heard heard = new Heard();

    @Before
    public void freshProcess() throws Exception {
        MwesTestSupport.freshProcess();
    }

    /**
     * Builds an event from alternating key/value arguments, e.g. event("n", 1) gives {n=1}. An odd
     * count fails on pairs[i + 1], a non-String key fails the cast, and a repeated key keeps its
     * last value.
     */
    private static HashMap<String, Object> event(Object... pairs) {
        HashMap<String, Object> event = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            event.put((String) pairs[i], pairs[i + 1]);
        }
        return event;
    }

    @Test
    public void sessionWithAnEventReachesTheServerWithItsProperties() throws Exception {
        MWESController.initMWES(RuntimeEnvironment.getApplication(), "database", "ac2", "pyramid_free", heard);
        // Waits for both background results of init, the MWID callback and the cached country
        // code, so neither arrives in the middle of the session. Clearing heard afterwards leaves
        // "success" to mean the upload alone.
        await(() -> heard.contains("mwid:" + MWESController.getMWID())
                && PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("cachedCountryISOCode"));
        heard.clear();

        MWESController.startSession("ac2");
        String session = MWESController.getSessionID();
        MWESController.addEvent(event("event", "level_complete", "level", 3), "ac2");
        MWESController.endSession("ac2");
        MWESController.uploadEvents();
        // Three server events are expected here: SessionStart, the level event and SessionEnd.
        await(() -> serverEvents("ac2").size() == 3 && heard.contains("success"));

        assertEquals(List.of("{mwes_session_event=SessionStart}", "{event=level_complete, level=3}",
                "{mwes_session_event=SessionEnd, session_length=0}"), serverEvents("ac2"));
        // serverEvents strips session ids, so they are checked on the raw events instead: all
        // three must carry the id read while the session was open.
        for (Map<String, Object> e : MwesEndpoints.events("ac2")) {
            assertEquals(session, e.get("session_id"));
        }
        Map<String, Object> upload = MwesEndpoints.uploads.get(MwesEndpoints.uploads.size() - 1);
        // The latest upload carries the init arguments as appKey, userEmail and userFamily. Its
        // service equals the appKey passed to init.
        assertEquals(List.of("database", "ac2", "pyramid_free", MWESController.getMWID(), "database"), List.of(
                upload.get("appKey"), upload.get("userEmail"), upload.get("userFamily"), upload.get("mwid"), upload.get("service")));
        assertNull(MWESController.getSessionID());
    }

    @Test
    public void failedUploadKeepsTheEventsForTheNextOne() throws Exception {
        // A value that is not a URL is refused with an exception; the well-formed but wrong path
        // is set next.
        assertThrows(Exception.class, () -> MWESController.setEndpoint("no endpoint"));
        MWESController.setEndpoint(LocalServer.url("/missing"));
        MWESController.addEvent(event("n", 1));
        MWEventService.sharedInstance().uploadEventsWithCallback(heard);
        // The upload to /missing reports error, and the next line shows that nothing reached the
        // server.
        await(() -> heard.contains("error"));
        assertEquals(List.of(), serverEvents(MWESController.DEFAULT_TABLE));

        MWESController.setEndpoint(LocalServer.url("/mwes/events"));
        MWESController.addEvent(event("n", 2));
        MWEventService.sharedInstance().uploadEventsWithCallback(heard);
        await(() -> heard.contains("success"));
        // Both events arrive in order, so n=1 survived the failed upload and went out together
        // with n=2.
        assertEquals(List.of("{n=1}", "{n=2}"), serverEvents(MWESController.DEFAULT_TABLE));
    }

    @Test
    public void uploadsGoPerServiceAndTableAtMostTheCountMaxAtOnce() throws Exception {
        // Init gets a null callback, so heard only hears from the upload calls below.
        MWEventService.initMWES(RuntimeEnvironment.getApplication(), "database", "ac2", "pyramid_free", null);
        MWESController.setEventUploadCountMax(2);
        for (int n = 1; n <= 3; n++) {
            MWESController.addEvent(event("n", n), "t");
        }
        // According to the expected uploads, this event is sent under service MWES, table t, apart
        // from the database service that addEvent used.
        MWESController.addEventWithServiceName(event("n", 4), "t");
        MWEventService.sharedInstance().uploadEventsWithCallback(heard);
        await(() -> heard.contains("success"));

        MWESController.setEventUploadCountMax(-1); // 0: all of a table at once
        for (int n = 5; n <= 7; n++) {
            MWESController.addEvent(event("n", n), "t");
        }
        MWEventService.sharedInstance().uploadEventsWithCallback(heard);
        // Waits for a second entry in heard, one reported for each uploadEventsWithCallback call.
        await(() -> heard.size() == 2);

        List<String> uploads = new ArrayList<>();
        for (Map<String, Object> upload : MwesEndpoints.uploads) {
            uploads.add(upload.get("service") + " " + upload.get("table") + " " + ((List<?>) upload.get("events")).size());
        }
        // With a max of 2, the three database events split into uploads of 2 and 1. The second
        // round sends all three of events 5 to 7 in one upload.
        assertEquals(List.of("database t 2", "database t 1", "MWES t 1", "database t 3"), uploads);
    }

    @Test
    public void jsonEventIsAddedAndBadInputBecomesADebugEvent() throws Exception {
        MWESController.addEventFromJson("{\"event\":\"purchase\",\"price\":0.99,\"items\":[1,2]}", "t");
        // Malformed and empty JSON do not throw. Each becomes an event in the MWESDebugEvents
        // table, hence the two uploads, one per table.
        MWESController.addEventFromJson("{\"event\":", "t");
        MWESController.addEventFromJson("", "t");
        MWESController.uploadEvents();
        await(() -> MwesEndpoints.uploads.size() == 2);

        // The keys print sorted because serverEvents copies each event into a TreeMap. The array
        // arrives as a list and the price as 0.99.
        assertEquals(List.of("{event=purchase, items=[1, 2], price=0.99}"), serverEvents("t"));
        List<String> debug = serverEvents("MWESDebugEvents");
        assertEquals(2, debug.size());
        // Only the prefix is compared, since the parser's own message follows it.
        assertTrue(debug.get(0), debug.get(0).startsWith("{debug_message=addEventFromJson: Failed to parse event JSON: "));
        assertEquals("{debug_message=addEventFromJson: JSON event string is null or empty, mwes_session_event=MWESEvent}", debug.get(1));
    }

    @Test
    public void goingToTheBackgroundEndsTheSessionAndUploads() throws Exception {
        MWESController.startSession();
        // There is no uploadEvents call here: the background callback alone must end the session
        // and send it.
        MWEventService.sharedInstance().appToBackgroundCallback();
        await(() -> serverEvents(MWESController.DEFAULT_TABLE).size() == 2);

        assertEquals(List.of("{mwes_session_event=SessionStart}", "{mwes_session_event=SessionEnd, session_length=0}"),
                serverEvents(MWESController.DEFAULT_TABLE));
        assertNull(MWESController.getSessionID());
    }
}
