package com.weldemex.kuozhi.v3.listener;

import com.weldemex.kuozhi.v3.model.sys.MessageType;
import com.weldemex.kuozhi.v3.model.sys.WidgetMessage;

/**
 * A message source: receives the messages of the types it lists.
 */
public interface MessageListener {
    void invoke(WidgetMessage message);

    MessageType[] getMsgTypes();
}
