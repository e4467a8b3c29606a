/*
 * Holds the child's record read-only, including the bus and stoppage ids and the home coordinates
 * that the transport choice changes.
 */
package com.veltarel.school.model;

/**
 * The child's record as the profile endpoint returns it under "student".
 */
public class Student {

    private String name;
    private String father_name;
    private String admission_number;
    private String roll_number;
    private String mobile_number;
    private String email;
    private String image_path;
    private int course_id;
    private int batch_id;
    /**
     * After the user picks their location in the chooser, the tests read back 1 here, the first
     * bus.
     */
    private int bus_id;
    private int stoppage_id;
    /**
     * These come as strings such as "28.6111", as the server returns them.
     */
    private String latitude;
    private String longitude;

    public String getName() {
        return name;
    }

    public String getFather_name() {
        return father_name;
    }

    public String getAdmission_number() {
        return admission_number;
    }

    public String getRoll_number() {
        return roll_number;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public String getEmail() {
        return email;
    }

    public String getImage_path() {
        return image_path;
    }

    public int getCourse_id() {
        return course_id;
    }

    public int getBatch_id() {
        return batch_id;
    }

    public int getBus_id() {
        return bus_id;
    }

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
