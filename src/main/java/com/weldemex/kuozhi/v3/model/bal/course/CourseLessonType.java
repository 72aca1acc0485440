package com.weldemex.kuozhi.v3.model.bal.course;

/**
 * The lesson types the lesson screens tell apart, as the server names them ("video", "text"); any
 * other name gives EMPTY.
 */
public enum CourseLessonType {
    VIDEO, TEXT, EMPTY;

    public static CourseLessonType value(String type) {
        for (CourseLessonType lessonType : values()) {
            if (lessonType.name().equalsIgnoreCase(type)) {
                return lessonType;
            }
        }
        return EMPTY;
    }
}
