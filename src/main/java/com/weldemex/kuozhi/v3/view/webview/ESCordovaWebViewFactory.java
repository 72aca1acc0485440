/*
 * Builds WebViews with JavaScript and DOM storage on and registers a JavaScript object named app
 * on each. A page calls app.openScreen with a screen name and a JSON string of extras. The name
 * and the view's context go to the app engine's runNormalPlugin. The engine calls back
 * setIntentDate with its start intent, and each extras key is copied into that intent. One shared
 * factory is created lazily through init or getFactory.
 */
package com.weldemex.kuozhi.v3.view.webview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Makes the web views that the app's web pages are shown in (JavaScript on, links kept inside).
 * A page opens an app screen by calling window.app.openScreen(simple class name, extras as JSON):
 * a number becomes an int extra, anything else a String extra.
 */
public class ESCordovaWebViewFactory {

    /**
     * Shared instance, null until init or getFactory first runs.
     */
    private static ESCordovaWebViewFactory factory;

    /**
     * Only the first call creates the factory; later calls leave it as it is.
     */
    public static void init() {
        if (factory == null) {
            factory = new ESCordovaWebViewFactory();
        }
    }

    public static ESCordovaWebViewFactory getFactory() {
        init();
        return factory;
    }

    public WebView create(final Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a bare WebViewClient the view loads clicked links itself instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Registered under the name app, so page scripts reach it as window.app; only methods
        // marked @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openScreen(String name, final String extras) {
                // The context here is the one the WebView was created with, not the activity of
                // any later screen.
                WeldemexApp.app.mEngine.runNormalPlugin(name, context, new PluginRunCallback() {
                    @Override
                    public void setIntentDate(Intent startIntent) {
                        try {
                            // The whole string is parsed before any extra is put, so bad JSON adds
                            // nothing to the intent.
                            JSONObject json = new JSONObject(extras);
                            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                Object value = json.get(key);
                                // JSON numbers become int extras through intValue, so 2.5 becomes
                                // 2. Any other value becomes a String extra, so "1" stays the
                                // String "1" and true becomes "true".
                                if (value instanceof Number) {
                                    startIntent.putExtra(key, ((Number) value).intValue());
                                } else {
                                    startIntent.putExtra(key, String.valueOf(value));
                                }
                            }
                        } catch (JSONException e) {
                            // Rethrows the parse failure as an unchecked exception out of the
                            // callback.
                            throw new IllegalArgumentException(e);
                        }
                    }
                });
            }
        }, "app");
        return webView;
    }
}
