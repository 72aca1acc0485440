/*
 * Shared base for the app's screens. onCreate fills the public app, context and activity
 * references, takes the support action bar and registers the screen with MessageEngine. onDestroy
 * unregisters it, so a screen is a message source only between these two calls. Subclasses
 * override getMsgTypes and invoke to receive messages; by default a screen asks for none. ajaxPost
 * and ajaxGet hand requests to the app object with the method fixed, and parseJsonValue turns JSON
 * into any generic type.
 */
package com.weldemex.kuozhi.v3.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.core.MessageEngine;
import com.weldemex.kuozhi.v3.listener.MessageListener;
import com.weldemex.kuozhi.v3.model.sys.MessageType;
import com.weldemex.kuozhi.v3.model.sys.WidgetMessage;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;

/**
 * Base of the app's screens: the app object, an up button that closes the screen, requests
 * through the app's queue, JSON parsing, and a message source (subclasses name their messages).
 */
public class ActionBarBaseActivity extends AppCompatActivity implements MessageListener {

    public WeldemexApp app;
    public Context mContext;
    public ActionBarBaseActivity mActivity;
    public ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: super.onCreate restores fragments, which read them.
        app = WeldemexApp.app;
        mContext = this;
        mActivity = this;
        super.onCreate(savedInstanceState);
        // setBackMode uses this value directly, so it needs a theme that provides an action bar.
        mActionBar = getSupportActionBar();
        // Paired with unRegistSource in onDestroy.
        MessageEngine.getInstance().registMessageSource(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the screen leaves the engine before it is torn
        // down.
        MessageEngine.getInstance().unRegistSource(this);
        super.onDestroy();
    }

    /**
     * back only sets the accessibility description of the up button; title replaces the bar's
     * title, and "" leaves it blank.
     */
    public void setBackMode(String back, String title) {
        mActionBar.setTitle(title);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeActionContentDescription(back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button simply finishes this screen rather than navigating to a parent
            // activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void ajaxPost(RequestUrl url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        app.ajax(Request.Method.POST, url, listener, errorListener);
    }

    public void ajaxGet(RequestUrl url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        app.ajax(Request.Method.GET, url, listener, errorListener);
    }

    /**
     * A TypeToken can carry generic types such as List<X> that a plain Class cannot; malformed
     * JSON gives null instead of throwing.
     */
    public <T> T parseJsonValue(String json, TypeToken<T> typeToken) {
        try {
            return new Gson().fromJson(json, typeToken.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    @Override
    public void invoke(WidgetMessage message) {
    }

    @Override
    public MessageType[] getMsgTypes() {
        // An empty array: the base screen asks for no message types.
        return new MessageType[0];
    }
}
