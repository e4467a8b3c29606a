package com.veltarel.school.model;

/**
 * A school bus with its last reported position. The dashboard also sends the device, plate and
 * driver; the tracking endpoint sends the speed.
 */
public class Bus {

    /**
     * 0 while no tracking device is assigned to the child.
     */
    private int device_id;
    private String bus_name;
    private String plate;
    private String driver_name;
    private String driver_mobile;
    private double speed;
    private double latitude;
    private double longitude;

    public int getDevice_id() {
        return device_id;
    }

    public String getBus_name() {
        return bus_name;
    }

    public String getPlate() {
        return plate;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public String getDriver_mobile() {
        return driver_mobile;
    }

    public double getSpeed() {
        return speed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
