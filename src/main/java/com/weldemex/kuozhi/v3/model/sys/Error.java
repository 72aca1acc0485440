package com.weldemex.kuozhi.v3.model.sys;

/**
 * The server's error: a code and a message.
 */
public class Error {
    public String code;
    public String message;
}
