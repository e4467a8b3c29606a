/*
 * Backs a spinner of student profiles. The collapsed view shows the selected student's name,
 * course and batch, school name and photo. Each dropdown row shows the name, the course and batch,
 * and the photo, without the school name. Photos load through Glide from the profile's image path.
 * When that path is null or empty, the built-in ic_user_message icon is used instead.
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

import com.bumptech.glide.Glide;
import com.veltarel.school.R;
import com.veltarel.school.model.Profile;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class StudentListAdapter extends ArrayAdapter<Profile> {


    private List<Profile> profileList;
    private Context context;

    public StudentListAdapter(Context context, List<Profile> list) {
        super(context, 0, list);
        this.context = context;
        this.profileList = list;
    }

    @Nullable
    public Profile getItem(int position) {
        return super.getItem(position);
    }

    @RequiresApi(api = 23)
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Removes the spinner's padding so the selected view fills it.
        viewGroup.setPadding(0, 0, 0, 0);
        Profile item = getItem(position);
        View itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.student_seletcted_view, viewGroup, false);
        TextView txtName = (TextView) itemView.findViewById(R.id.txt_name);
        TextView txtClass = (TextView) itemView.findViewById(R.id.txt_class);
        TextView txtSchoolName = (TextView) itemView.findViewById(R.id.txt_school_name);
        CircleImageView circleImageView = (CircleImageView) itemView.findViewById(R.id.image);
        txtName.setText(item.getName());
        // Course and batch names are joined with " - ", so "Grade 5" and "A" give "Grade 5 - A".
        txtClass.setText(item.getCourse_name() + " - " + item.getBatch_name());
        txtSchoolName.setText(item.getSchool_name());

        // Glide is asked to load only a non-empty path. A null or empty path falls back to the
        // built-in icon, set directly.
        if (item.getImage_path() != null && item.getImage_path().length() > 0) {
            Glide.with(context).load(item.getImage_path()).into(circleImageView);


        } else {
            circleImageView.setImageResource(R.drawable.ic_user_message);
        }

        return itemView;
    }

    /**
     * Open rows use student_list_item and fill only the name, class and photo.
     */
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        Profile item = getItem(position);
        View itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.student_list_item, viewGroup, false);
        TextView txtName = (TextView) itemView.findViewById(R.id.txt_name);
        TextView txtClass = (TextView) itemView.findViewById(R.id.txt_class);
        CircleImageView circleImageView = (CircleImageView) itemView.findViewById(R.id.image);
        txtName.setText(item.getName());
        txtClass.setText(item.getCourse_name() + " - " + item.getBatch_name());
        if (item.getImage_path() != null && item.getImage_path().length() > 0) {
            Glide.with(context).load(item.getImage_path()).into(circleImageView);


        } else {
            circleImageView.setImageResource(R.drawable.ic_user_message);
        }
        return itemView;
    }
}
