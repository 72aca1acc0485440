package com.weldemex.kuozhi.v3.model.sys;

/**
 * The server's error; its message is what the app shows.
 */
public class Error {
    public String message;
}
