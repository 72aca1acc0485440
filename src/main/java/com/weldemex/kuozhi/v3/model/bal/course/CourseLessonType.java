package com.weldemex.kuozhi.v3.model.bal.course;

/**
 * Lesson types as the server names them ("video", "text", ...); an unknown name gives EMPTY.
 */
public enum CourseLessonType {
    VIDEO, AUDIO, TEXT, PPT, DOCUMENT, TESTPAPER, EMPTY;

    public static CourseLessonType value(String type) {
        for (CourseLessonType lessonType : values()) {
            if (lessonType.name().equalsIgnoreCase(type)) {
                return lessonType;
            }
        }
        return EMPTY;
    }
}
