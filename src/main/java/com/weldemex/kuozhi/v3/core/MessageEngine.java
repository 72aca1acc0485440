package com.weldemex.kuozhi.v3.core;

import android.os.Bundle;

import com.weldemex.kuozhi.v3.listener.MessageListener;
import com.weldemex.kuozhi.v3.model.sys.MessageType;
import com.weldemex.kuozhi.v3.model.sys.WidgetMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers typed messages to the registered sources that listen for that type.
 */
public class MessageEngine {
    private static MessageEngine instance;
    private final List<MessageListener> mSources = new ArrayList<>();

    public static synchronized MessageEngine getInstance() {
        if (instance == null) {
            instance = new MessageEngine();
        }
        return instance;
    }

    public void registMessageSource(MessageListener source) {
        if (!mSources.contains(source)) {
            mSources.add(source);
        }
    }

    public void unRegistSource(MessageListener source) {
        mSources.remove(source);
    }

    public void sendMsg(String type, Bundle data) {
        for (MessageListener source : new ArrayList<>(mSources)) {
            for (MessageType msgType : source.getMsgTypes()) {
                if (msgType.type.equals(type)) {
                    source.invoke(new WidgetMessage(msgType, data));
                    break;
                }
            }
        }
    }
}
