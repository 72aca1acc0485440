/*
 * Reads the current school, saved as JSON under "school" in the defaultSchool preferences; it
 * returns null when nothing is saved and the parsed School otherwise.
 */
package com.weldemex.kuozhi.v3.util;

import android.content.Context;

import com.google.gson.Gson;
import com.weldemex.kuozhi.v3.model.sys.School;

/**
 * Reads the saved current school.
 */
public class SchoolUtil {

    public static School getDefaultSchool(Context context) {
        String json = context.getSharedPreferences("defaultSchool", Context.MODE_PRIVATE).getString("school", null);
        return json == null ? null : new Gson().fromJson(json, School.class);
    }
}
