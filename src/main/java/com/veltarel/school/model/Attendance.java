package com.veltarel.school.model;

public class Attendance {

    /**
     * yyyy-MM-dd
     */
    private String date;
    /**
     * P, A, L or H.
     */
    private String status;

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }
}
