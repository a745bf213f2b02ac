/*
 * Runs the framework script's services from the script's side through ScriptSide: the handshake
 * and the ad space's creation, device properties and location, HTTP requests to a local JDK
 * HttpServer, views and a web view channel, and media players. Requests are sent as JSON, and
 * answers or property events are read back from the messages sent to the script. Native objects
 * behind script ids are looked up through the shared FrameworkController, which is how view layout
 * and the web view's bridge are checked.
 */
package com.bellemex.adframework;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bellemex.ScriptSide;
import com.bellemex.adframework.remoteobjects.WisperView;
import com.bellemex.adframework.remoteobjects.WisperWebView;
import com.bellemex.internal.views.avrpc.WsVideoView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The services that the ad framework's script calls, played from the script's side.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptServicesTest {

    @Test
    public void messagesWaitForTheHandshakeAndTheAdSpaceJoinsTheScript() throws Exception {
        ScriptSide side = new ScriptSide("sid-1");
        // Before the handshake the engine sends the script nothing, not even the ad space's
        // announce.
        assertTrue(side.script.messages().isEmpty());
        side.handshake();
        // The handshake's answer goes first, then the queued announce and creation of the ad space.
        assertEquals("", new JSONObject(side.script.messages().get(0)).getString("result"));
        // Index 1 is the announce of the ad space's view; its second param carries the view's id.
        JSONObject announce = new JSONObject(side.script.messages().get(1));
        assertEquals("wisp.ui.View!", announce.getString("method"));
        // The ad space is created on the script's side with its sid first and the id of the view
        // announced above second.
        JSONObject create = side.find("method", "AdSpace~");
        assertEquals("sid-1", create.getJSONArray("params").get(0));
        String viewId = announce.getJSONArray("params").getJSONObject(1).getString("id");
        assertEquals(viewId, create.getJSONArray("params").get(1));

        // Answering the create request with the id as1 gives the ad space its script-side id,
        // which later calls carry as their first param.
        side.script.send(new JSONObject().put("id", create.getString("id")).put("result", new JSONObject().put("id", "as1")).toString());
        // Changing the sid is sent to the script as a sid property event with the new value.
        side.adSpace.setSID("sid-2");
        assertEquals("sid-2", side.event("sid"));
        side.adSpace.runAd();
        assertEquals("as1", side.find("method", "AdSpace:runAd").getJSONArray("params").get(0));

        // A second ad space brings a new engine, which gets nothing before its own handshake.
        ScriptSide second = new ScriptSide("sid-3");
        assertTrue(second.script.messages().isEmpty());
    }

    @Test
    public void deviceServicesAnswer() throws Exception {
        ScriptSide side = new ScriptSide("s");
        side.handshake();
        // Any answer is enough; the log call's result is not checked.
        assertNotNull(side.call("Logger.log", "hello"));
        assertEquals("Android", side.call("wisp.device.system.properties.platform").getString("result"));
        JSONObject size = side.call("wisp.device.system.properties.screenSize").getJSONObject("result");
        assertTrue(size.getInt("width") > 0);
        // The advertising id is answered as a 36-character string, the text length of a UUID.
        assertEquals(36, side.call("wisp.device.system.properties.idfa").getString("result").length());
        assertEquals("mobile", side.call("wisp.device.network.properties.connectionType").getString("result"));

        // With no known location the answer is an empty object.
        assertEquals(0, side.call("wisp.device.locationProvider.location").getJSONObject("result").length());
        LocationManager manager = (LocationManager) side.activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.33);
        location.setLongitude(18.06);
        // Enabling the GPS provider and giving it a last known location makes the next answer
        // carry that latitude.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        assertEquals(59.33, side.call("wisp.device.locationProvider.location").getJSONObject("result").getDouble("latitude"), 0.001);
    }

    @Test
    public void httpRequestsGoToTheServerAndFailuresComeBackAsErrors() throws Exception {
        // Port 0 lets the system pick a free port, read back below when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Echoes the request body, sending its exact length in the headers.
                byte[] body = read(exchange.getRequestBody());
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            ScriptSide side = new ScriptSide("s");
            side.handshake();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // The request is created with url and method; its id comes from the create answer's
            // result.
            String request = ScriptSide.id(side.call("wisp.network.HTTPRequest~", new JSONObject().put("url", url).put("method", "POST")));
            // The body is set as the payload property after creation, and the echo gives it back
            // in the answer.
            side.set("wisp.network.HTTPRequest", request, "payload", "ping");
            JSONObject answer = side.call("wisp.network.HTTPRequest:perform", request).getJSONObject("result");
            assertEquals(HttpURLConnection.HTTP_OK, answer.getInt("statusCode"));
            assertEquals("ping", answer.getString("payload"));

            // An error status is an answer too, with its body.
            side.set("wisp.network.HTTPRequest", request, "url", url.replace("/echo", "/missing"));
            // No context matches /missing, so the server's own 404 page comes back as the payload,
            // and the status is an answer rather than an error.
            JSONObject missing = side.call("wisp.network.HTTPRequest:perform", request).getJSONObject("result");
            assertEquals(HttpURLConnection.HTTP_NOT_FOUND, missing.getInt("statusCode"));
            assertTrue(missing.getString("payload").contains("404"));

            // A request that cannot connect is answered with an error key instead of a result.
            side.set("wisp.network.HTTPRequest", request, "url", "http://127.0.0.1:1/none");
            assertTrue(side.call("wisp.network.HTTPRequest:perform", request).has("error"));
        } finally {
            // Stops with no delay, in finally, so a failed assert does not leave the server
            // running.
            server.stop(0);
        }
    }

    @Test
    public void viewsAndTheWebViewChannelCarryTheScript() throws Exception {
        ScriptSide side = new ScriptSide("s");
        side.handshake();
        String parent = ScriptSide.id(side.call("wisp.ui.View~"));
        String child = ScriptSide.id(side.call("wisp.ui.View~"));
        side.set("wisp.ui.View", parent, "subviews", new org.json.JSONArray().put(child));
        // The frame sets the native view's layout width from width and its translation from x,
        // e.g. x 5 gives translationX 5.
        side.set("wisp.ui.View", child, "frame", new JSONObject().put("x", 5).put("y", 6).put("width", 70).put("height", 80));
        // Finds the native view behind the script id through the shared remote object controller.
        ViewGroup childView = ((WisperView) FrameworkController.sharedInstance().getRemoteObjectController()
                .getWisperClassInstance(child).getInstance()).getView();
        assertEquals(70, childView.getLayoutParams().width);
        assertEquals(5f, childView.getTranslationX(), 0f);
        // A view with a parent moves to a new superview, and back when listed in subviews again.
        String other = ScriptSide.id(side.call("wisp.ui.View~"));
        // Setting superview moves the child out of its first parent; listing it in the parent's
        // subviews again moves it back.
        side.set("wisp.ui.View", child, "superview", other);
        assertSame(viewOf(other), childView.getParent());
        side.set("wisp.ui.View", parent, "subviews", new org.json.JSONArray().put(child));
        assertSame(viewOf(parent), childView.getParent());

        String page = ScriptSide.id(side.call("wisp.ui.WebView~"));
        // The channel is bound to the web view, and the gateway is built on that channel.
        String channel = ScriptSide.id(side.call("wisper.WebViewChannel~"));
        side.call("wisper.WebViewChannel:setWebView", channel, page);
        String gateway = ScriptSide.id(side.call("wisper.Gateway~", new JSONObject().put("channel", channel)));
        WebView webView = ((WisperWebView) FrameworkController.sharedInstance().getRemoteObjectController()
                .getWisperClassInstance(page).getInstance()).getWebView();
        ((WisperWebView.ScriptBridge) shadowOf(webView).getJavascriptInterface(WisperWebView.BRIDGE_NAME)).postMessage("from the page");
        assertEquals("from the page", side.event("message"));
        // A message to the page is loaded as a javascript URL, with single quotes escaped by
        // backslashes.
        side.call("wisper.Gateway:sendMessage", gateway, "to the 'page'");
        assertEquals("javascript:wisp.rpc.message('to the \\'page\\'')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void mediaPlayersReportToTheScript() throws Exception {
        ScriptSide side = new ScriptSide("s");
        side.handshake();
        String audio = ScriptSide.id(side.call("wisp.ai.Audio~"));
        // Setting the src sends a duration event, read here as 30.0.
        side.set("wisp.ai.Audio", audio, "src", "http://127.0.0.1/a.mp3");
        assertEquals(30.0, ((Number) side.event("duration")).doubleValue(), 0);
        side.call("wisp.ai.Audio:play", audio);
        assertEquals("PLAYING", side.event("state"));

        String video = ScriptSide.id(side.call("wisp.ai.Video~"));
        side.set("wisp.ai.Video", video, "src", "http://127.0.0.1/v.mp4");
        side.call("wisp.ai.Video:play", video);
        assertEquals("PLAYING", side.event("state"));
        // A playing video puts a WsVideoView among the ad space's children.
        boolean shown = false;
        for (int i = 0; i < side.adSpace.getChildCount(); i++) {
            shown |= side.adSpace.getChildAt(i) instanceof WsVideoView;
        }
        assertTrue(shown);
    }

    /**
     * The native view behind a script view id.
     */
    static ViewGroup viewOf(String id) {
        return ((WisperView) FrameworkController.sharedInstance().getRemoteObjectController().getWisperClassInstance(id).getInstance()).getView();
    }

    /**
     * Copies the stream in 1024-byte pieces until read gives -1.
     */
    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
