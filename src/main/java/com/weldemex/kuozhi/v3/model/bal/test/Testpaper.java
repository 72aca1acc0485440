package com.weldemex.kuozhi.v3.model.bal.test;

/**
 * Declared for the test paper results; nothing reads it.
 */
public class Testpaper {
}
