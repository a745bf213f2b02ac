package com.bellemex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad server, played by the tests on this machine where the SDK looks for it
 * (bellemex_ad_server_url): it answers every request with the answer set, and keeps the
 * requests' queries.
 */
public class AdServer {

    public static final String AD = "{\"status\":\"ok\",\"type\":\"splash\",\"code\":\"<p>Ad</p>\",\"showTime\":2}";

    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    public volatile String answer = AD;
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        server.createContext("/ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(exchange.getRequestURI().getQuery());
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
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
}
