package com.weldemex.kuozhi.v3.listener;

import android.content.Intent;

/**
 * Fills the intent of a screen before the engine starts it.
 */
public interface PluginRunCallback {
    void setIntentDate(Intent startIntent);
}
