/*
 * Learning states of a certificate course; MyStudyAdapter switches on these to pick each row's
 * label and background.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

/**
 * 证书课程的学习状态
 */
public enum MyCertificateCourseStatus {
    learning,
    finished,
    unPaied,
    makeup,
    overtimeMakeupYes,
    overtimeMakeupNo,
    completion
}
