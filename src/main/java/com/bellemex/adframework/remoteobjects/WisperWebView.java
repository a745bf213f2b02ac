/*
 * Builds a WebView inside the inherited view once the controller is set, lets the script set its
 * frame, superview and url, and forwards page events to one callback. Page loads and script runs
 * are passed through runOnMainLooper. Page messages arrive through ScriptBridge and navigation
 * events through Client. Both read the callback field at the moment of the event, so a callback
 * set later still takes effect and a null one silences them.
 */
package com.bellemex.adframework.remoteobjects;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * "wisp.ui.WebView": a view (see WisperView: frame, superview) holding a web view whose page the
 * script names by its url property. The page sends messages with wisperBridge.postMessage(text); its loading and
 * its messages go to the callback, and evaluateJavaScriptString runs script in it.
 */
public class WisperWebView extends WisperView {

    /** Name of the page's bridge object. */
    public static final String BRIDGE_NAME = "wisperBridge";

    private WebView webView;
    private WisperWebViewCallback callback;

    /**
     * Each property names the setter that writes it and the type its value arrives as; url maps to
     * setUrl below.
     */
    public static RPCClass registerRpcClass() {
        RPCClass rpcClass = new RPCClass(WisperWebView.class, "wisp.ui.WebView");
        rpcClass.addProperty(new RPCClassProperty("frame", RPCClassPropertyMode.READ_WRITE, "setFrame", RPCMethodParameterType.HASHMAP));
        rpcClass.addProperty(new RPCClassProperty("superview", RPCClassPropertyMode.READ_WRITE, "setSuperView", RPCMethodParameterType.INSTANCE));
        rpcClass.addProperty(new RPCClassProperty("url", RPCClassPropertyMode.READ_WRITE, "setUrl", RPCMethodParameterType.STRING));
        return rpcClass;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        super.setRemoteObjectController(remoteObjectController);
        // The WebView is created here rather than in a constructor, so getWebView, setUrl and
        // evaluateJavaScriptString find a null webView until this method has run.
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page sees ScriptBridge as window.wisperBridge; only its @JavascriptInterface methods
        // are reachable from script.
        webView.addJavascriptInterface(new ScriptBridge(), BRIDGE_NAME);
        webView.setWebViewClient(new Client());
        view.addView(webView);
    }

    public void setCallback(WisperWebViewCallback callback) {
        this.callback = callback;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setUrl(final String url) {
        // The load is wrapped and handed to runOnMainLooper instead of being made directly, since
        // WebView calls belong on the UI thread.
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Runs a "javascript:..." script in the page.
     */
    public void evaluateJavaScriptString(final String script) {
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                // The script must carry the javascript: scheme, as in "javascript:start()";
                // without it loadUrl treats the text as an address to navigate to.
                webView.loadUrl(script);
            }
        });
    }

    /**
     * The page's side of the bridge.
     */
    public class ScriptBridge {

        @JavascriptInterface
        public void postMessage(String message) {
            // WebView calls this on its own background thread, not the main thread, so the
            // callback runs there too.
            if (callback != null) {
                callback.webViewGeneratedScriptMessage(WisperWebView.this, message);
            }
        }
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the navigation. With no callback the result is false and the
            // page loads; a callback that answers false makes it true and the page stays.
            return callback != null && !callback.webViewShouldLoadUrlRequest(WisperWebView.this, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (callback != null) {
                callback.webViewStartedLoading(WisperWebView.this, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (callback != null) {
                callback.webViewFinishedLoading(WisperWebView.this, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (callback != null) {
                callback.webViewFailedLoading(WisperWebView.this, errorCode, description, failingUrl);
            }
        }
    }
}
