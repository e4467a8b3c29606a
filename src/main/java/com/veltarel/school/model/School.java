package com.veltarel.school.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.veltarel.school.util.Util;

/**
 * The school with its courses, buses and stoppages. The server sends the lists under their own
 * keys, and the callers attach them with the setters.
 */
public class School implements Parcelable {

    private int id;
    private String name;
    private double lat;
    private double lng;
    private Course[] courses;
    private Bus[] buses;
    private Stoppage[] stoppages;

    /**
     * The whole school, lists included, travels as its JSON text.
     */
    public static final Creator<School> CREATOR = new Creator<School>() {
        @Override
        public School createFromParcel(Parcel in) {
            return Util.convert(in.readString(), School.class);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Course[] getCourses() {
        return courses;
    }

    public void setCourses(Course[] courses) {
        this.courses = courses;
    }

    public Bus[] getBuses() {
        return buses;
    }

    public void setBuses(Bus[] buses) {
        this.buses = buses;
    }

    public Stoppage[] getStoppages() {
        return stoppages;
    }

    public void setStoppages(Stoppage[] stoppages) {
        this.stoppages = stoppages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Util.json(this));
    }

    /**
     * What the school's lists have in common: an id and a name.
     */
    public static class Item {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class Course extends Item {
        private Batch[] batches;

        public Batch[] getBatches() {
            return batches;
        }

        public static class Batch extends Item {
        }
    }

    public static class Bus extends Item {
    }

    public static class Stoppage extends Item {
    }
}
