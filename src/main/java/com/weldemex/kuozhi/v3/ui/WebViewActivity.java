package com.weldemex.kuozhi.v3.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.weldemex.kuozhi.v3.model.sys.MessageType;
import com.weldemex.kuozhi.v3.model.sys.WidgetMessage;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.view.webview.ESCordovaWebViewFactory;

/**
 * Shows the page of the "web_url" extra; "send_event" messages are fired as document events in
 * the page, and "lesson_back" (back from a screen the page opened) reloads it.
 */
public class WebViewActivity extends ActionBarBaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = ESCordovaWebViewFactory.getFactory().create(this);
        setContentView(mWebView);
        setBackMode("返回", "");
        mWebView.loadUrl(getIntent().getStringExtra("web_url"));
    }

    @Override
    public void invoke(WidgetMessage message) {
        if ("send_event".equals(message.type.type) && message.data != null) {
            String event = message.data.getString("event");
            mWebView.loadUrl("javascript:document.dispatchEvent(new Event('" + event + "'));");
        } else if ("lesson_back".equals(message.type.type)) {
            mWebView.reload();
        }
    }

    @Override
    public MessageType[] getMsgTypes() {
        return new MessageType[]{new MessageType(MessageType.NONE, "send_event"),
                new MessageType(MessageType.NONE, "lesson_back")};
    }
}
