/*
 * Carries RPC messages between a gateway and a script running in a WisperWebView. Script code
 * knows it as class 'wisper.WebViewChannel' and calls setWebView. After that, the web view's
 * script messages go to the gateway, and gateway output is evaluated in the web view as a
 * wisp.rpc.message call. Until both a web view and a gateway are set, messages in either direction
 * are dropped.
 */
package com.bellemex.adframework;

import com.bellemex.adframework.remoteobjects.WisperWebView;
import com.bellemex.adframework.remoteobjects.WisperWebViewCallback;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.route.Channel;
import com.bellemex.wisper.utils.StringEscapeUtils;

import java.util.Locale;

/**
 * 
 * Channel implementation for WisperWebView
 * 
 */
public class WebViewChannel extends Channel implements WisperWebViewCallback {

    private static final Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";
    
    public static RPCClass registerRpcClass() {
        // Exposes one instance method, setWebView, whose single argument is resolved as an
        // existing RPC instance rather than a plain value.
        RPCClass rpcClass = new RPCClass(WebViewChannel.class, "wisper.WebViewChannel");

        RPCClassMethod instanceMethod;

        //instance methods
        //void setWebView(WisperWebView webView)
        instanceMethod = new RPCClassMethod("setWebView", "setWebView", RPCMethodParameterType.INSTANCE);
        rpcClass.addInstanceMethod(instanceMethod);

        return rpcClass;
    }

    // RPC ------------------------------------------------------------------------------------------------------

    private WisperWebView webView;

    public WisperWebView getWebView() {
        return webView;
    }

    public void setWebView(WisperWebView webView) {
        this.webView = webView;
        // Registers this channel as the view's callback, so a null view throws
        // NullPointerException here.
        this.webView.setCallback(this);
    }

    // WisperWebViewCallback ------------------------------------------------------------------------------------------------------
    
    @Override
    public boolean webViewShouldLoadUrlRequest(WisperWebView wisperWebView, String urlRequest) {
        // Answers false to every URL request; the load start, finish and failure callbacks are
        // ignored.
        return false;
    }

    @Override
    public void webViewFailedLoading(WisperWebView wisperWebView, int errorCode, String description, String failingURL) {
    }

    @Override
    public void webViewFinishedLoading(WisperWebView wisperWebView, String url) {
    }

    @Override
    public void webViewGeneratedScriptMessage(WisperWebView wisperWebView, String message) {
        // Script output from the web view is the only callback that does anything: it becomes an
        // incoming message for the gateway.
        receiveMessage(message);
    }

    @Override
    public void webViewStartedLoading(WisperWebView wisperWebView, String url) {
    }

    // Channel ------------------------------------------------------------------------------------------------------

    @Override
    protected void receiveMessage(String message) {
        // With no gateway attached, the message is dropped.
        if(getGateway() != null) {
            getGateway().handleMessage(message);
        }
    }

    @Override
    protected void sendMessage(String message) {
        
        if(webView != null) {
            
            String messageString = String.format(Locale.US, "%s(%s)",
                    RPC_MESSAGE_ENDPOINT,
                    "'"+StringEscapeUtils.escapeJavaScript(message)+"'" );
            // Same wrapping as the executor path, with a javascript: prefix, for example
            // javascript:wisp.rpc.message('<escaped message>').
            webView.evaluateJavaScriptString("javascript:"+messageString);
        }
    }
}
