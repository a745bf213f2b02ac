package com.bellemex.internal.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The web view in which an ad space shows its ad's page.
 */
public class WSWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public WSWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Height as laid out, or as asked for before the first layout.
     */
    public int getWSWebViewHeight() {
        return getHeight() > 0 || getLayoutParams() == null ? getHeight() : getLayoutParams().height;
    }

    public int getWSWebViewWidth() {
        return getWidth() > 0 || getLayoutParams() == null ? getWidth() : getLayoutParams().width;
    }
}
