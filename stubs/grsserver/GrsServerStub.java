/*
 * Stand-in for the GRS server, which is an outside server that can't be had here: a small HTTP
 * server on loopback that answers the route query from its own route file (stubs/grs_server_routes.json)
 * with the addresses of each asked service for the query's countries, an ETag and a max-age.
 */
package grsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrsServerStub {
    public final AtomicInteger requests = new AtomicInteger();
    public volatile String lastIfNoneMatch;
    public volatile int maxAge = 3600;

    private final Map groupOfCountry = new HashMap();
    private final Map services = new HashMap();
    private final HttpServer server;

    public GrsServerStub(int port) throws IOException, JSONException {
        JSONObject routes = new JSONObject(Files.readString(Paths.get("stubs/grs_server_routes.json")));
        JSONArray groups = routes.getJSONArray("countryOrAreaGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray countries = groups.getJSONObject(i).getJSONArray("countriesOrAreas");
            for (int j = 0; j < countries.length(); j++) {
                groupOfCountry.put(countries.getString(j), groups.getJSONObject(i).getString("id"));
            }
        }
        JSONArray list = routes.getJSONArray("services");
        for (int i = 0; i < list.length(); i++) {
            services.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/grs/v3/routeby", exchange -> {
            try {
                answer(exchange);
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        requests.incrementAndGet();
        Map query = new HashMap();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONArray asked = posted.isEmpty() ? new JSONArray() : new JSONObject(posted).getJSONArray("services");
        JSONObject reply = new JSONObject();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject service = (JSONObject) services.get(asked.getString(i));
            if (service == null) {
                continue;
            }
            Object group = groupOfCountry.get(query.get(service.getString("routeBy")));
            JSONArray servings = service.getJSONArray("servings");
            for (int j = 0; j < servings.length(); j++) {
                if (servings.getJSONObject(j).getString("countryOrAreaGroup").equals(group)) {
                    reply.put(asked.getString(i), servings.getJSONObject(j).getJSONObject("addresses"));
                }
            }
        }
        byte[] body = new JSONObject().put("services", reply).toString().getBytes(StandardCharsets.UTF_8);
        String eTag = "\"" + Integer.toHexString(new String(body, StandardCharsets.UTF_8).hashCode()) + "\"";
        lastIfNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        exchange.getResponseHeaders().set("ETag", eTag);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAge);
        if (eTag.equals(lastIfNoneMatch)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
