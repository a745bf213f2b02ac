/*
 * Stand-in for the ad SDK's ad server (bellemex_ad_server_url), which is not available: a plain
 * placeholder on this machine, not the real server.
 */
package com.bellemex;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad server, played on this machine where the SDK looks for it (bellemex_ad_server_url): it
 * answers a request for a space id that it knows with a placeholder ad naming that space, shown
 * for 2 s, and any other with no ad, in the format that AdInfo reads; a set answer (the tests')
 * goes to every request instead. It keeps the requests' queries.
 */
public class AdServer {

    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    public volatile String answer;
    private final Set<String> spaces;
    private final HttpServer server;

    /**
     * Starts serving at bellemex_ad_server_url, with the space ids that it knows.
     */
    public AdServer(String... spaces) throws IOException {
        this.spaces = new HashSet<String>(Arrays.asList(spaces));
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.bellemex_ad_server_url));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(exchange.getRequestURI().getQuery());
                String set = answer;
                byte[] body = (set != null ? set : answer(exchange)).getBytes("UTF-8");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Runs the main looper until the list has that many entries (at most 5 s).
     */
    public static void await(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private String answer(HttpExchange exchange) {
        String sid = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("sid");
        if (!spaces.contains(sid)) {
            return "{\"status\":\"noAd\"}";
        }
        try {
            return new JSONObject().put("status", "ok").put("type", "splash")
                    .put("code", "<p>Ad for space " + sid + "</p>").put("showTime", 2).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
