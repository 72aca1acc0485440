package com.weldemex.kuozhi.v3.entity.lesson;

/**
 * A lesson as Lesson/getLesson answers it; content depends on the lesson type.
 */
public class LessonItem<T> {
    public String title;
    public String type;
    public T content;
    public String length;
    public String mediaUri;
    public String headUrl;
    public String areaName;
    public String categoryName;
    public String lastWatchTime;
    public boolean isSequentialLearning;
    public int nextLessonId;
    public int previousLessonId;
    public int certificatedId;
    public int[] faceMarkers;
    public int maxLearningMins;
    public int todayLearnedSeconds;
}
