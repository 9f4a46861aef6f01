package com.evronia.two.chatapp.models;

/**
 * One entry of a user's Messages node: who it is from, its text, its status and its time.
 */
public class Message {
    private String user;
    private String message;
    private Long msgStatus;
    private Long timestamp;

    public Message() {
    }

    public String getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }

    public Long getMsgStatus() {
        return msgStatus;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
