/*
 * Holds a single lesson view id that is read through its getter; no setter exists, so the value
 * can only come from inside the class or through reflection.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

public class LessonView {
    private int lessonViewId;

    public int getLessonViewId() {
        return lessonViewId;
    }
}
