/*
 * Plain record of a user. Firebase needs the empty constructor to build it with
 * getValue(User.class). It reads the getters when a User is written with setValue. There are no
 * setters, so a User built in code cannot be changed afterwards.
 */
package com.evronia.two.chatapp.models;

/**
 * A user's record under Database/Users/<id>. Firebase stores and reads it through its getters and
 * fields.
 */
public class User {
    private String id;
    private String bio;
    private String name;
    private String email;
    private String password;
    /**
     * Held as text, not boolean: the tests store and expect "true" and "false".
     */
    private String online;
    private String image;
    private Long onlineTime;
    private String extraInfo;
    private String publicName;
    private Long personType;

    /**
     * Firebase's class mapping calls this empty constructor before filling the fields.
     */
    public User() {
    }

    /**
     * Argument order matters, since several neighbours share a type. TestSupport.user passes
     * "null" for bio, image and extraInfo, which the screens treat as empty.
     */
    public User(String id, String bio, String name, String email, String password, String online, String image,
                Long onlineTime, String extraInfo, String publicName, Long personType) {
        this.id = id;
        this.bio = bio;
        this.name = name;
        this.email = email;
        this.password = password;
        this.online = online;
        this.image = image;
        this.onlineTime = onlineTime;
        this.extraInfo = extraInfo;
        this.publicName = publicName;
        this.personType = personType;
    }

    public String getId() {
        return id;
    }

    public String getBio() {
        return bio;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getOnline() {
        return online;
    }

    public String getImage() {
        return image;
    }

    public Long getOnlineTime() {
        return onlineTime;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getPublicName() {
        return publicName;
    }

    public Long getPersonType() {
        return personType;
    }
}
