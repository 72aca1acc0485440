/*
 * Exposes three face-capture fields through getters only; nothing here assigns them, so they stay
 * false, false and null unless filled from outside.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

public class UserFaceDetectorStatus {
    /**
     * 是否需要采集人脸
     */
    private boolean isNeedFaceDetected;

    public boolean isNeedFaceDetected() {
        return isNeedFaceDetected;
    }

    /**
     * 人脸采集是否成功
     */
    private boolean isFaceCollected;

    public boolean isFaceCollected() {
        return isFaceCollected;
    }

    /**
     * 人脸照片保存路径
     */
    private String faceImgPath;

    public String getFaceImgPath() {
        return faceImgPath;
    }

}
