/*
 * Holds one school message as its text, sender and creation time, behind getters with no setters.
 */
package com.veltarel.school.model;

public class Message {

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    private String createdAt;
    private String sentBy;
    private String body;

    public String getCreatedAt() {
        return createdAt;
    }

    public String getSentBy() {
        return sentBy;
    }

    public String getBody() {
        return body;
    }
}
