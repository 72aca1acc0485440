/*
 * Serializable paging wrapper in which limit, start and total describe a page, and each of the two
 * lists can hold CourseThreadPostEntity records.
 */
package com.weldemex.kuozhi.v3.model.bal.push;

import com.weldemex.kuozhi.v3.model.bal.thread.CourseThreadPostEntity;

import java.io.Serializable;
import java.util.List;

public class CourseThreadPostResult implements Serializable{
    public int limit;
    public int start;
    public int total;
    public List<CourseThreadPostEntity> resources;
    public List<CourseThreadPostEntity> data;

}
