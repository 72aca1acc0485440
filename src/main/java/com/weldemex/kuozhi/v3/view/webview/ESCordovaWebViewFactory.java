package com.weldemex.kuozhi.v3.view.webview;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Makes the web views that the app's web pages are shown in (JavaScript on, links kept inside).
 */
public class ESCordovaWebViewFactory {

    private static ESCordovaWebViewFactory factory;

    public static void init() {
        if (factory == null) {
            factory = new ESCordovaWebViewFactory();
        }
    }

    public static ESCordovaWebViewFactory getFactory() {
        init();
        return factory;
    }

    public WebView create(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }
}
