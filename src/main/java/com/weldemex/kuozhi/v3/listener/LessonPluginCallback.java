package com.weldemex.kuozhi.v3.listener;

import android.view.View;
import android.widget.AdapterView;

/**
 * Click handler of a lesson plugin; returns true when it handled the click itself.
 */
public interface LessonPluginCallback {
    boolean click(AdapterView<?> parent, View view, int position);
}
