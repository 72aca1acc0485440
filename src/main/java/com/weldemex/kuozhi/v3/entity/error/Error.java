package com.weldemex.kuozhi.v3.entity.error;

/**
 * An error answer carrying a message.
 */
public class Error {
    public String message;
}
