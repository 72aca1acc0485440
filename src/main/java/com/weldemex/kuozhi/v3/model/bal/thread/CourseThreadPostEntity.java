package com.weldemex.kuozhi.v3.model.bal.thread;

import java.io.Serializable;

/**
 * One post of a thread.
 */
public class CourseThreadPostEntity implements Serializable {
    public int threadId;
    public int courseId;
    public int lessonId;
    public String content;
    public String type;
    public int delivery;
    public String createdTime;
    public UserEntity user;

    public static class UserEntity implements Serializable {
        public int id;
        public String nickname;
        public String mediumAvatar;
        public String avatar;
    }
}
