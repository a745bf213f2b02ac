package com.bellemex.adframework.remoteobjects;

/**
 * Hears a script web view: whether it may load a URL, its loading, and the messages that its page
 * sends.
 */
public interface WisperWebViewCallback {

    boolean webViewShouldLoadUrlRequest(WisperWebView wisperWebView, String urlRequest);

    void webViewFailedLoading(WisperWebView wisperWebView, int errorCode, String description, String failingURL);

    void webViewFinishedLoading(WisperWebView wisperWebView, String url);

    void webViewGeneratedScriptMessage(WisperWebView wisperWebView, String message);

    void webViewStartedLoading(WisperWebView wisperWebView, String url);
}
