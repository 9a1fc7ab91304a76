/*
 * Immutable list entry pairing a direction with its text. MessagesAdapter aligns SEND rows to the
 * end and all other rows to the start.
 */
package com.valletor.usrsimplebleassistent.bean;

/**
 * 列表中的一条消息：发送的或接收的。
 */
public class Message {
    public enum MESSAGE_TYPE {
        SEND, RECEIVE
    }

    private final MESSAGE_TYPE type;
    private final String content;

    public Message(MESSAGE_TYPE type, String content) {
        this.type = type;
        this.content = content;
    }

    public MESSAGE_TYPE getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
