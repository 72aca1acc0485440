/*
 * Groups a Testpaper, its PaperResult and questions keyed by QuestionType, along with
 * face-detection settings.
 */
package com.weldemex.kuozhi.v3.model.bal.test;

import java.util.ArrayList;
import java.util.HashMap;

public class TestpaperFullResult {
    public Testpaper testpaper;
    public PaperResult testpaperResult;
    public HashMap<QuestionType, ArrayList<QuestionTypeSeq>> items;
    public FaceDetectStatus faceDetectStatus;
    /**
     * This inner class is not static, so each instance needs an enclosing TestpaperFullResult.
     */
    public class FaceDetectStatus{
        public boolean isNeedFaceDetected;
        public int maxSnapNum;
        public int snapInterval;
    }
}
