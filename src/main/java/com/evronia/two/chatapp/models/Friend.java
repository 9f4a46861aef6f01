/*
 * An immutable friend record built in one constructor call. Only the message and nickname can be
 * read back, and those are what the chats list shows.
 */
package com.evronia.two.chatapp.models;

/**
 * A friend from the local store with a message of theirs.
 */
public class Friend {
    private String message;
    private String userId;
    private String nickname;
    private String userImg;
    private String publicName;

    /**
     * All arguments are Strings, so a wrong argument order still compiles.
     */
    public Friend(String message, String userId, String nickname, String userImg, String publicName) {
        this.message = message;
        this.userId = userId;
        this.nickname = nickname;
        this.userImg = userImg;
        this.publicName = publicName;
    }

    public String getMessage() {
        return message;
    }

    public String getNickname() {
        return nickname;
    }
}
