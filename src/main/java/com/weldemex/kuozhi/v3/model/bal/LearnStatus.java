package com.weldemex.kuozhi.v3.model.bal;

/**
 * A learner's status of one lesson.
 */
public enum LearnStatus {
    learning, finished
}
