package com.evronia.two.chatapp.models;

/**
 * One entry of Database/Notes, in Arabic and English.
 */
public class Note {
    private String arabic;
    private String english;

    public Note() {
    }

    public String getArabic() {
        return arabic;
    }

    public String getEnglish() {
        return english;
    }
}
