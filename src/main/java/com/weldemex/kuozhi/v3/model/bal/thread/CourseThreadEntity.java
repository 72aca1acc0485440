package com.weldemex.kuozhi.v3.model.bal.thread;

import com.weldemex.kuozhi.v3.model.bal.User;

/**
 * A thread (question or discussion) of a course.
 */
public class CourseThreadEntity {
    public int id;
    public String type;
    public String title;
    public String content;
    public String courseTitle;
    public String createdTime;
    public User user;
}
