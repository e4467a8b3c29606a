/*
 * Holds one child's details read-only: identity, course and batch, contact, photo path, stoppage
 * and home coordinates.
 */
package com.veltarel.school.model;

/**
 * One child of the logged-in parent, as the server lists it under "profiles". Each profile carries
 * its own api_token.
 */
public class Profile {

    /**
     * The field names keep the server's snake_case keys, such as api_token, which the tests read
     * from the "profiles" array. Calls for this child send the token as "Bearer " plus the token.
     */
    private String api_token;
    private String name;
    private String father_name;
    private int course_id;
    private int batch_id;
    private String course_name;
    private String batch_name;
    private String school_name;
    private String image_path;
    private String admission_no;
    private String roll_no;
    private String mobile_number;
    private String email;
    private int stoppage_id;
    /**
     * The coordinates are kept as strings, unlike the doubles in Bus.
     */
    private String latitude;
    private String longitude;

    public String getApi_token() {
        return api_token;
    }

    public String getName() {
        return name;
    }

    public String getFather_name() {
        return father_name;
    }

    public int getCourse_id() {
        return course_id;
    }

    public int getBatch_id() {
        return batch_id;
    }

    public String getCourse_name() {
        return course_name;
    }

    public String getBatch_name() {
        return batch_name;
    }

    public String getSchool_name() {
        return school_name;
    }

    public String getImage_path() {
        return image_path;
    }

    public String getAdmission_no() {
        return admission_no;
    }

    public String getRoll_no() {
        return roll_no;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public String getEmail() {
        return email;
    }

    /**
     * 0 while the child has no stoppage.
     */
    public int getStoppage_id() {
        return stoppage_id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
