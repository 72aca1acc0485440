/*
 * Plain data holder for one result record of a test paper, with separate objective and subjective
 * scores, a status and a teacher remark.
 */
package com.weldemex.kuozhi.v3.model.bal.test;

public class PaperResult {
    public int id;
    public int testId;
    public int active;
    /**
     * beginTime is a String while the other time fields are int, so callers must handle the two
     * forms differently.
     */
    public String beginTime;
    public int checkTeacherId;
    public int checkedTime;
    public int currentLoopTime;
    public int endTime;
    public int limitedTime;
    public double objectiveScore;
    public String paperName;
    public int rightItemCount;
    public double score;
    public String status;
    public double subjectiveScore;
    public String target;
    public String teacherSay;
    public int updateTime;
    public int usedTime;
    public int userId;

}
