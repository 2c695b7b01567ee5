// Stand-in for the maker's event service (MWES) upload, MWID and geo servers: the endpoints that
// MWEventService (MWESController.setEndpoint), MWIDController.MWID_URL and GeoController.GEO_URL reach.
//
// POST /mwes/events   one batch of queued events of one service and table, as MWEventService sends it:
//                     {"appKey":s, "userEmail":s, "userFamily":s, "version":s, "mwid":s|null,
//                      "service":s, "table":s, "events":[{property:value, ...}, ...]}
//                     Kept whole in `uploads`; answers 200 {"received":n}.
// POST /api/mw-id     {"identifiers":[{"identifierValue":s,"identifierType":s}], "cyrenoId":s?, "isoffline":b?}
//                     A known identifier keeps its id; new identifiers get the cyrenoId sent along (the
//                     device's earlier id) or a new one. Answers 200 {"cyrenoId":s}; 400 without identifiers.
// GET  /ads/adserver/geo  {"country":{"isoCode":s}} for the caller's address from COUNTRIES; 404 if not listed.
package standin;

import com.fasterxml.jackson.jr.ob.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class MwesEndpoints {
    /** Every event upload received, in order. */
    public static final List<Map<String, Object>> uploads = Collections.synchronizedList(new ArrayList<>());
    /** Every MWID request received, in order. */
    public static final List<Map<String, Object>> mwidRequests = Collections.synchronizedList(new ArrayList<>());
    /** Caller address to country code. */
    public static final Map<String, String> COUNTRIES = Collections.synchronizedMap(new HashMap<>(Map.of("127.0.0.1", "US")));
    public static final AtomicInteger geoRequests = new AtomicInteger();
    private static final Map<String, String> ids = new HashMap<>();

    private MwesEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/mwes/events", MwesEndpoints::events);
        server.createContext("/api/mw-id", MwesEndpoints::mwid);
        server.createContext("/ads/adserver/geo", MwesEndpoints::geo);
    }

    /** Forgets what was received and the ids given. */
    public static void reset() {
        uploads.clear();
        mwidRequests.clear();
        geoRequests.set(0);
        synchronized (ids) {
            ids.clear();
        }
    }

    /** The events received for one table, in order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> events(String table) {
        List<Map<String, Object>> events = new ArrayList<>();
        synchronized (uploads) {
            for (Map<String, Object> upload : uploads) {
                if (table.equals(upload.get("table"))) {
                    events.addAll((List<Map<String, Object>>) upload.get("events"));
                }
            }
        }
        return events;
    }

    private static void events(HttpExchange exchange) throws IOException {
        Map<String, Object> upload = JSON.std.mapFrom(LocalServer.body(exchange));
        uploads.add(upload);
        LocalServer.reply(exchange, 200, "application/json", JSON.std.asString(Map.of("received", ((List<?>) upload.get("events")).size())));
    }

    @SuppressWarnings("unchecked")
    private static void mwid(HttpExchange exchange) throws IOException {
        Map<String, Object> request = JSON.std.mapFrom(LocalServer.body(exchange));
        mwidRequests.add(request);
        List<Map<String, Object>> identifiers = (List<Map<String, Object>>) request.get("identifiers");
        if (identifiers == null || identifiers.isEmpty()) {
            LocalServer.reply(exchange, 400, "text/plain", "no identifiers");
            return;
        }
        String id = null;
        synchronized (ids) {
            for (Map<String, Object> identifier : identifiers) {
                String known = ids.get(identifier.get("identifierType") + ":" + identifier.get("identifierValue"));
                id = id == null ? known : id;
            }
            if (id == null) {
                id = request.get("cyrenoId") != null ? (String) request.get("cyrenoId") : UUID.randomUUID().toString();
            }
            for (Map<String, Object> identifier : identifiers) {
                ids.put(identifier.get("identifierType") + ":" + identifier.get("identifierValue"), id);
            }
        }
        LocalServer.reply(exchange, 200, "application/json", JSON.std.asString(Map.of("cyrenoId", id)));
    }

    private static void geo(HttpExchange exchange) throws IOException {
        geoRequests.incrementAndGet();
        String country = COUNTRIES.get(exchange.getRemoteAddress().getAddress().getHostAddress());
        if (country == null) {
            LocalServer.reply(exchange, 404, "text/plain", "unknown caller");
            return;
        }
        LocalServer.reply(exchange, 200, "application/json", JSON.std.asString(Map.of("country", Map.of("isoCode", country))));
    }
}
