package com.veltarel.school.model;

/**
 * The dashboard response: the child's bus and the school's latest message.
 */
public class Dashboard {

    private Bus bus;
    private Message message;

    public Bus getBus() {
        return bus;
    }

    public Message getMessage() {
        return message;
    }

    public static class Message {
        private String body;
        private String created_at;

        public String getBody() {
            return body;
        }

        public String getCreated_at() {
            return created_at;
        }
    }
}
