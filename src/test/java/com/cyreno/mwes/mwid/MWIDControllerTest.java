/*
 * Tests MWIDController's fetch of the user id from the local server's mw-id endpoint. The
 * controller gathers a device identifier, posts it, keeps the returned id in the "MWIDs"
 * preferences under the server host, and reports it to the Heard callback and to MWESController.
 * Further tests cover reuse of the kept id, an offline id when the server is unreachable, and
 * which identifier is sent when ad tracking is limited or Play services are missing.
 */
package com.cyreno.mwes.mwid;

import static com.cyreno.mwes.MwesTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.MwesTestSupport;
import com.cyreno.mwes.MwesTestSupport.Heard;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import standin.LocalServer;
import standin.MwesEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MWIDControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Heard heard = new Heard();

    @Before
    public void freshProcess() throws Exception {
        MwesTestSupport.freshProcess();
    }

    @After
    public void playServicesAsTheyWere() {
        AdvertisingIdClient.limitAdTracking = false;
        GoogleApiAvailability.status = ConnectionResult.SUCCESS;
    }

    private String keptId() {
        // The kept id is stored under the production host name, even though requests go to the
        // local server.
        return app.getSharedPreferences("MWIDs", Context.MODE_PRIVATE).getString("api.prod.mwx.ext.cyreno.com", null);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> identifiers(int request) {
        return (List<Map<String, Object>>) MwesEndpoints.mwidRequests.get(request).get("identifiers");
    }

    @Test
    public void userIdIsFetchedKeptAndReported() throws Exception {
        // With no arguments, the controller collects the advertising id itself.
        new MWIDController(app, heard).requestMWID();
        await(() -> !heard.isEmpty());

        String gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        assertEquals(List.of(Map.of("identifierValue", gaid, "identifierType", "GAID")), identifiers(0));
        String id = keptId();
        assertEquals(36, id.length());
        assertEquals(List.of("mwid:" + id), heard);
        assertEquals(id, MWESController.getMWID());
        assertEquals(gaid, MWESController.getDeviceAdvertisingId());
    }

    @Test
    public void knownIdentifiersReuseTheCachedIdAndChangedOnesAskAgainWithIt() throws Exception {
        MWIDController controller = new MWIDController(app, heard);
        // The same identifiers are sent twice. Only one server request is made, and the second
        // call is answered from the kept id with the same callback.
        controller.requestMWID("gaid-1", null, null);
        controller.requestMWID("gaid-1", null, null);
        await(() -> heard.size() == 2);
        assertEquals(1, MwesEndpoints.mwidRequests.size());
        String id = keptId();
        assertEquals(List.of("mwid:" + id, "mwid:" + id), heard);

        controller.requestMWID("gaid-2", null, null);
        await(() -> heard.size() == 3);
        // A new advertising id triggers a second request that sends the kept id as cyrenoId. The
        // answer keeps the same id.
        assertEquals(id, MwesEndpoints.mwidRequests.get(1).get("cyrenoId"));
        assertEquals("mwid:" + id, heard.get(2));
    }

    @Test
    public void unreachableServerGivesAnOfflineIdThatIsSentOnceOnline() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves a port nothing listens
        // on, so the request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            MWIDController.MWID_URL = "https://127.0.0.1:" + closed.getLocalPort() + "/api/mw-id";
        }
        MWIDController controller = new MWIDController(app, heard);
        controller.requestMWID("gaid-1", null, null);
        await(() -> !heard.isEmpty());
        String offline = keptId();
        // The offline id is made locally and is all lower case.
        assertEquals(offline.toLowerCase(), offline);
        assertEquals(List.of("mwid:" + offline), heard);
        assertTrue(MWIDController.getOffline());

        MWIDController.MWID_URL = LocalServer.url("/api/mw-id");
        controller.requestMWID("gaid-1", null, null);
        await(() -> heard.size() == 2);
        // Request 0 is the first to reach the server, since the offline attempt never connected.
        // It sends the offline id flagged isoffline.
        Map<String, Object> request = MwesEndpoints.mwidRequests.get(0);
        assertEquals(offline, request.get("cyrenoId"));
        assertEquals(true, request.get("isoffline"));
        assertEquals(offline, keptId());
        // Once online, the offline flag is cleared in memory and removed from preferences, and the
        // id is kept unchanged.
        assertFalse(MWIDController.getOffline());
        assertFalse(MWIDController.getPreferences().contains("isOffline"));
    }

    @Test
    public void zeroedAdvertisingIdFallsBackToTheAppSetId() throws Exception {
        AdvertisingIdClient.limitAdTracking = true;
        new MWIDController(app, heard).requestMWID();
        await(() -> !heard.isEmpty());

        String[] asid = new String[1];
        // The expected App Set id is read through the same client. The read is asynchronous, so
        // the test waits for its listener.
        AppSet.getClient(app).getAppSetIdInfo().addOnSuccessListener(info -> asid[0] = info.getId());
        await(() -> asid[0] != null);
        assertEquals(List.of(Map.of("identifierValue", asid[0], "identifierType", "APPSETID")), identifiers(0));
        assertEquals(List.of("mwid:" + keptId()), heard);
        assertTrue(MWESController.isLimitAdTracking);
    }

    @Test
    public void amazonDeviceWithoutPlayServicesSendsItsAdvertisingId() throws Exception {
        // Play services reported missing on an Amazon device makes the controller read
        // advertising_id from the secure settings and send it as AAID.
        GoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        ShadowBuild.setManufacturer("Amazon");
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amazon-ad-id");
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);
        new MWIDController(app, heard).requestMWID();
        await(() -> !heard.isEmpty());

        assertEquals(List.of(Map.of("identifierValue", "amazon-ad-id", "identifierType", "AAID")), identifiers(0));
        assertEquals(List.of("mwid:" + keptId()), heard);
    }
}
