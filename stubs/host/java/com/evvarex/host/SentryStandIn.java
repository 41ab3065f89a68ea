// Stand-in for the Sentry server: takes the Sentry 1.x event posts on the port of
// ConfigLogs.SENTRY_DSN_ACTIVE, on this machine, and prints each event.
package com.evvarex.host;

import com.dralabex.logmanager.ConfigLogs;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class SentryStandIn {

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                URI.create(ConfigLogs.SENTRY_DSN_ACTIVE).getPort()), 0);
        // Any path and any auth header are accepted here, whereas a real Sentry server checks the
        // project id in the path and the key in the auth header and refuses requests that do not
        // match.
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            try {
                JSONObject event = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                System.out.println("sentry event " + describe(event));
                byte[] answer = new JSONObject().put("id", event.optString("event_id")).toString().getBytes();
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public static String describe(JSONObject event) {
        JSONArray crumbs = event.optJSONObject("breadcrumbs") == null ? new JSONArray()
                : event.optJSONObject("breadcrumbs").optJSONArray("values");
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < crumbs.length(); i++) messages.add(crumbs.optJSONObject(i).optString("message"));
        JSONObject user = event.optJSONObject("sentry.interfaces.User");
        return event.optString("level") + " message=" + event.optString("message")
                + " user=" + (user == null ? "" : user.optString("id")) + " breadcrumbs=" + messages;
    }
}
