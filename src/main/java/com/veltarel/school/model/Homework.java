/*
 * Holds one homework entry as four strings and lets Android carry it between components inside a
 * Parcel. The Parcel constructor and writeToParcel must handle the fields in the same order
 * (homework, note, homework_date, created_by), or values land in the wrong fields after
 * unparcelling. Unlike the other setters, setHomework_date does not store its argument as given.
 */
package com.veltarel.school.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.veltarel.school.util.Util;

public class Homework implements Parcelable {

    private String homework;
    private String note;
    private String homework_date;
    private String created_by;

    protected Homework(Parcel in) {
        homework = in.readString();
        note = in.readString();
        homework_date = in.readString();
        created_by = in.readString();
    }

    public static final Creator<Homework> CREATOR = new Creator<Homework>() {
        @Override
        public Homework createFromParcel(Parcel in) {
            return new Homework(in);
        }

        @Override
        public Homework[] newArray(int size) {
            return new Homework[size];
        }
    };

    public String getHomework() {
        return homework;
    }

    public void setHomework(String homework) {
        this.homework = homework;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getHomework_date() {
        return homework_date;
    }

    public void setHomework_date(String homework_date) {
        // Stores the output of Util.dateConvert: a yyyy-MM-dd HH:mm:ss value keeps only its
        // yyyy-MM-dd part, and any other shape becomes null.
        this.homework_date = Util.dateConvert(homework_date);
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(homework);
        dest.writeString(note);
        dest.writeString(homework_date);
        dest.writeString(created_by);
    }
}
