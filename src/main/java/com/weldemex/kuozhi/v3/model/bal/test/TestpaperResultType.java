/*
 * Groups a Testpaper with its questions and per-type Accuracy, both keyed by QuestionType, plus
 * favorites, the PaperResult and an answer-display flag.
 */
package com.weldemex.kuozhi.v3.model.bal.test;

import java.util.ArrayList;
import java.util.HashMap;

public class TestpaperResultType {
    public Testpaper testpaper;
    public HashMap<QuestionType,ArrayList<QuestionTypeSeq>> items;
    public HashMap<QuestionType,Accuracy> accuracy;
    public ArrayList<Integer> favorites;//收藏
    public PaperResult paperResult;
    public boolean isAnswerDisplayed;
}
