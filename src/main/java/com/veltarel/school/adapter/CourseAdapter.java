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

/**
 * Spinner adapter for courses. The closed spinner uses dropdownview_selected and the open list
 * uses dropdownview, and both show only the course name.
 */
public class CourseAdapter extends ArrayAdapter<School.Course> {


    private List<School.Course> profileList;
    private Context context;

    public CourseAdapter(Context context2, List<School.Course> list) {
        super(context2, 0, list);
        this.context = context2;
        this.profileList = list;
    }

    @Nullable
    public School.Course getItem(int i) {
        return super.getItem(i);
    }

    @RequiresApi(api = 23)
    public View getView(int i, View view, ViewGroup viewGroup) {
        School.Course item = getItem(i);
        View inflate = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdownview_selected, viewGroup, false);
        ((TextView) inflate.findViewById(R.id.txt_name)).setText(item.getName());
        return inflate;
    }

    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        School.Course item = getItem(i);
        View inflate = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdownview, viewGroup, false);
        ((TextView) inflate.findViewById(R.id.txt_name)).setText(item.getName());
        return inflate;
    }
}
