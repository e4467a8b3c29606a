/*
 * Feeds a spinner of courses, showing each course name in txt_name. The selected view uses
 * dropdownview_selected and each open row uses dropdownview. Every call inflates a new view
 * instead of reusing the one passed in.
 */
package com.veltarel.school.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltarel.school.R;
import com.veltarel.school.model.School;

import java.util.List;

public class CourseAdapter extends ArrayAdapter<School.Course> {


    private List<School.Course> courseList;
    private Context context;

    public CourseAdapter(Context context, List<School.Course> list) {
        super(context, 0, list);
        this.context = context;
        this.courseList = list;
    }

    @Nullable
    public School.Course getItem(int position) {
        return super.getItem(position);
    }

    @RequiresApi(api = 23)
    public View getView(int position, View view, ViewGroup viewGroup) {
        School.Course item = getItem(position);
        View itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdownview_selected, viewGroup, false);
        ((TextView) itemView.findViewById(R.id.txt_name)).setText(item.getName());
        return itemView;
    }

    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        School.Course item = getItem(position);
        View itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdownview, viewGroup, false);
        ((TextView) itemView.findViewById(R.id.txt_name)).setText(item.getName());
        return itemView;
    }
}
