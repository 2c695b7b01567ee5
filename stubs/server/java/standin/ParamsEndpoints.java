// Stand-in for the maker's ad params server (AdParams2 downloads them): serves the params files kept in
// stubs/params by name.
//
// GET /adparams/<name>.json   stubs/params/<name>.json, with every {{host}} replaced by this server's
//                             "127.0.0.1:port", so that the sources' primaryhost points here. The request's
//                             path and query are kept in `requests`; 404 for a name with no file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParamsEndpoints {
    /** Path and query of every params request received, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ParamsEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/adparams/", ParamsEndpoints::params);
    }

    /** The full URL of a params file, to pass as the params name. */
    public static String url(String name) {
        return LocalServer.url("/adparams/" + name + ".json");
    }

    private static void params(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String name = exchange.getRequestURI().getPath().substring("/adparams/".length());
        Path file = Paths.get("stubs", "params", name);
        if (name.contains("/") || !Files.isRegularFile(file)) {
            LocalServer.reply(exchange, 404, "text/plain", "");
            return;
        }
        String body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{{host}}", LocalServer.host());
        LocalServer.reply(exchange, 200, "application/json", body);
    }
}
