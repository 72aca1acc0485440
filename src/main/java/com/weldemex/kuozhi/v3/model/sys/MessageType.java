package com.weldemex.kuozhi.v3.model.sys;

/**
 * A message type, named by its type string.
 */
public class MessageType {
    public static final int NONE = 0;

    public String type;
    public int code;

    public MessageType(int code, String type) {
        this.code = code;
        this.type = type;
    }
}
