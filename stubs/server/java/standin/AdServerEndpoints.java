// Stand-in for the MWX ad server that the MWX2 SDK reaches at https:// + primaryhost (MWXSettings.startSession,
// setHostname), and for the trackers and pages its answers point to.
//
// POST /ads/adserver/m/ad   one ad request: query id = the ad unit, q = the keywords ("k:v,k:v"; a native
//     request's q is "{assets=..., q=...}"), body = the device JSON with each bidder's values under its name.
//     - An ad unit containing "nofill" answers 204, one containing "error" answers 500.
//     - A bid price in q (mwbidprice:p) above PRICE answers 204, or, with below_floor:1, an ad marked below floor
//       whose trackers carry its charge price (PRICE).
//     - When the body carries a bidder's token (the first of BIDDERS present), or q an fbtoken, the answer is that
//       network's bid: X-Custom-Event-Class-Name names it, X-Custom-Event-Class-Data = {"placement_id": its
//       placement}, and the body is the bid payload "bid:" + token.
//     - Otherwise a native request gets the native JSON; any other an MRAID creative: the ad unit names the format
//       ("...banner..." or "...rewarded...", else interstitial).
//     Headers: MWX-RequestId, X-Adtype, X-CreativeId, X-Clickthrough, X-Imptracker, X-MWX-Tracker, X-Failurl,
//     X-AdTimeout (s), X-Ad-Ttl (s), X-nurl, X-lurl, X-AUCTION_MIN_TO_WIN, and x-rewarded-currencies for rewarded.
//     An ad unit containing "omvideo" is a VAST video ad with Open Measurement on and one vendor (X-Vastvideoplayer,
//     X-MWX-Enable-Om-Viewability, X-MWX-Om-Vendor-Values).
// POST /ads/adserver/startsession   answers 200.
// GET  /ads/track/<imp|click|dismiss|fail|win|loss>?...   the trackers the answers hand out; answer 200. The native
//     ad's trackers are on a second, plain HTTP listener: Native fires them with Apache HttpClient, and under
//     Robolectric android-all's own org.apache.http.conn.ssl classes shadow httpclient's, so its https fails there.
// GET  /ads/landing?...   the click-through page.   GET /ads/icon.png   the native ad's icon.
// Each ad request is kept in `adRequests`, every other request in `hits` (path?query), for the example and tests.
package standin;

import com.fasterxml.jackson.jr.ob.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class AdServerEndpoints {
    /** Each ad request as its query, a space and its body, in order. */
    public static final List<String> adRequests = new CopyOnWriteArrayList<>();
    /** Requests on startsession, the trackers, the landing page and the icon, as path?query, in order. */
    public static final List<String> hits = new CopyOnWriteArrayList<>();
    /** The bidders whose token in the request body wins the request, in this order. */
    public static final String[] BIDDERS = {"google", "unity", "vungle", "ironsource", "chartboost", "digitalturbine"};
    public static final double PRICE = 1.25;
    public static final String MIN_TO_WIN = "0.50";
    private static final AtomicInteger requests = new AtomicInteger();

    private AdServerEndpoints() {
    }

    private static HttpServer plain;

    static void register(HttpServer server) throws IOException {
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/ads/track/", exchange -> record(exchange, "text/plain", ""));
        plain.start();
        server.createContext("/ads/adserver/m/ad", AdServerEndpoints::ad);
        server.createContext("/ads/adserver/startsession", exchange -> record(exchange, "text/plain", ""));
        server.createContext("/ads/track/", exchange -> record(exchange, "text/plain", ""));
        server.createContext("/ads/landing", exchange -> record(exchange, "text/html", "<html><body>Landing page</body></html>"));
        server.createContext("/ads/icon.png", AdServerEndpoints::icon);
    }

    /** The hits whose path starts with the prefix, e.g. "/ads/track/imp". */
    public static List<String> hits(String prefix) {
        List<String> found = new ArrayList<>();
        for (String hit : hits) {
            if (hit.startsWith(prefix)) {
                found.add(hit);
            }
        }
        return found;
    }

    private static void record(HttpExchange exchange, String contentType, String body) throws IOException {
        URI uri = exchange.getRequestURI();
        hits.add(uri.getRawQuery() == null ? uri.getPath() : uri.getPath() + "?" + uri.getRawQuery());
        LocalServer.reply(exchange, 200, contentType, body);
    }

    private static void icon(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, 0xFF9800);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        URI uri = exchange.getRequestURI();
        hits.add(uri.getPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The value of key in keywords "k:v,k:v" (or a native request's "{assets=..., q=k:v,...}"), or null. */
    private static String keyword(String q, String key) {
        for (String pair : q.replaceAll("[{}]", "").split("[,\\s]+")) {
            if (pair.startsWith(key + ":")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void ad(HttpExchange exchange) throws IOException {
        String text = LocalServer.body(exchange);
        adRequests.add(exchange.getRequestURI().getRawQuery() + " " + text);
        Map<String, Object> body = JSON.std.mapFrom(text);
        Map<String, String> query = query(exchange.getRequestURI());
        String unit = query.getOrDefault("id", "");
        String q = query.getOrDefault("q", "");
        String bidPrice = keyword(q, "mwbidprice");
        boolean belowFloor = bidPrice != null && Double.parseDouble(bidPrice) > PRICE;
        if (unit.contains("error")) {
            LocalServer.reply(exchange, 500, "text/plain", "server error");
            return;
        }
        if (unit.contains("nofill") || (belowFloor && !"1".equals(keyword(q, "below_floor")))) {
            LocalServer.reply(exchange, 204, "text/plain", "");
            return;
        }
        String id = "req-" + requests.incrementAndGet();
        String format = q.contains("assets=") ? "native" : unit.contains("banner") ? "banner"
                : unit.contains("rewarded") ? "rewarded" : "interstitial";
        String track = LocalServer.url("/ads/track/");
        String plainTrack = "http://127.0.0.1:" + plain.getAddress().getPort() + "/ads/track/";
        String ids = "?ad_unit_id=" + unit + "&ad_request_id=" + id + "&creative_id=creative-" + format
                + "&ad_domain=advertiser.example&bid_price=" + PRICE + (belowFloor ? "&charge_price=" + PRICE : "");
        Map<String, String> headers = new HashMap<>();
        headers.put("MWX-RequestId", id);
        headers.put("X-Adtype", "html");
        headers.put("X-CreativeId", "creative-" + format);
        headers.put("X-Clickthrough", track + "click" + ids);
        headers.put("X-Imptracker", track + "imp" + ids);
        headers.put("X-MWX-Tracker", track + "dismiss" + ids);
        headers.put("X-Failurl", track + "fail" + ids);
        headers.put("X-AdTimeout", "10");
        headers.put("X-Ad-Ttl", "3600");
        headers.put("X-nurl", track + "win" + ids + "&price=${AUCTION_PRICE}&mtw=${AUCTION_MIN_TO_WIN}"
                + "&loss=${AUCTION_LOSS}&mbr=${AUCTION_MBR}&cur=${AUCTION_CURRENCY}");
        headers.put("X-lurl", track + "loss" + ids + "&price=${AUCTION_PRICE}&mtw=${AUCTION_MIN_TO_WIN}"
                + "&loss=${AUCTION_LOSS}&mbr=${AUCTION_MBR}&cur=${AUCTION_CURRENCY}");
        headers.put("X-AUCTION_MIN_TO_WIN", MIN_TO_WIN);
        if (belowFloor) {
            headers.put("X-below-floor", "1");
        }
        if (unit.contains("omvideo")) {
            headers.put("X-Vastvideoplayer", "1");
            headers.put("X-MWX-Enable-Om-Viewability", "1");
            headers.put("X-MWX-Om-Vendor-Values", "{\"vendorKey\":\"vendor\",\"vendorURL\":\"" + LocalServer.url("/ads/omverify.js") + "\"}");
        }
        String answer;
        String bidder = null;
        for (String name : BIDDERS) {
            if (bidder == null && body.get(name) instanceof Map && ((Map<String, Object>) body.get(name)).get("token") != null) {
                bidder = name;
            }
        }
        if (bidder != null) {
            Map<String, Object> values = (Map<String, Object>) body.get(bidder);
            headers.put("X-Custom-Event-Class-Name", bidder);
            headers.put("X-Custom-Event-Class-Data", JSON.std.asString(Map.of("placement_id", String.valueOf(values.get("placement")))));
            answer = "bid:" + values.get("token");
        } else if (keyword(q, "fbtoken") != null) {
            headers.put("X-Custom-Event-Class-Name", "com.cyreno.mwx.FacebookInterstitial");
            headers.put("X-Custom-Event-Class-Data", JSON.std.asString(Map.of("placement_id", String.valueOf(keyword(q, "fbplacement")))));
            answer = "bid:" + keyword(q, "fbtoken");
        } else if (format.equals("native")) {
            answer = JSON.std.asString(Map.of("title", "Pyramid Builder", "text", "Stack the blocks, reach the top.",
                    "ctatext", "Install", "iconimage", LocalServer.url("/ads/icon.png"),
                    "clk", LocalServer.url("/ads/landing?from=native"), "clktracker", plainTrack + "click" + ids,
                    "imptracker", List.of(plainTrack + "imp" + ids)));
        } else {
            if (format.equals("rewarded")) {
                headers.put("x-rewarded-currencies", "{\"rewards\":[{\"name\":\"Coins\",\"amount\":\"10\"}]}");
            }
            answer = creative(format, id);
        }
        exchange.getResponseHeaders().set("Content-Type", bidder == null && format.equals("native") ? "application/json" : "text/html");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        LocalServer.reply(exchange, 200, exchange.getResponseHeaders().getFirst("Content-Type"), answer);
    }

    /**
     * The MRAID creative: a tap opens the landing page; a banner has a button that expands it and, expanded,
     * collapses it; a rewarded ad grants its reward (the MNReward bridge) when its countdown ends.
     */
    private static String creative(String format, String id) {
        return "<html><head><script src=\"mraid.js\"></script></head>"
                + "<body style=\"background:#3f51b5;color:#fff;font:16px sans-serif\">"
                + "<div id=\"ad\">Sample " + format + " ad " + id + "</div>"
                + (format.equals("banner") ? "<button id=\"size\">Expand</button>" : "")
                + (format.equals("rewarded") ? "<div id=\"count\">5</div>" : "")
                + "<script>"
                + "function start() {"
                + " document.getElementById('ad').onclick = function () { mraid.open('" + LocalServer.url("/ads/landing?from=" + format) + "'); };"
                + (format.equals("banner")
                    ? " document.getElementById('size').onclick = function () { if (mraid.getState() === 'expanded') mraid.close(); else mraid.expand(); };"
                    : "")
                + (format.equals("rewarded")
                    ? " var left = 5, timer = setInterval(function () { document.getElementById('count').innerHTML = --left;"
                        + " if (left === 0) { clearInterval(timer); mraid._call('MNReward', {type: 'Coins', amount: '10'}); } }, 1000);"
                    : "")
                + "}"
                + "if (mraid.getState() === 'loading') mraid.addEventListener('ready', start); else start();"
                + "</script></body></html>";
    }
}
