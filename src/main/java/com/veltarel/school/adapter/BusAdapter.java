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
 * Spinner and list adapter for buses. With isChooser set, rows use bus_list_view for the transport
 * chooser list. Drop-down rows always use dropdownview.
 */
public class BusAdapter extends ArrayAdapter<School.Bus> {


    boolean isChooser=false;
    private List<School.Bus> profileList;
    private Context context;

    public BusAdapter(Context context2, List<School.Bus> list,boolean isChooser) {
        super(context2, 0, list);
        this.context = context2;
        this.isChooser=isChooser;
        this.profileList = list;
    }

    @Nullable
    public School.Bus getItem(int i) {
        return super.getItem(i);
    }

    @RequiresApi(api = 23)
    public View getView(int i, View view, ViewGroup viewGroup) {
        School.Bus item = getItem(i);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The default layout is inflated first and then replaced when isChooser is true.
        View inflate = layoutInflater.inflate(R.layout.dropdownview_selected, viewGroup, false);
        if(isChooser){
            inflate = layoutInflater.inflate(R.layout.bus_list_view, viewGroup, false);

        }
        ((TextView) inflate.findViewById(R.id.txt_name)).setText(item.getName());
        return inflate;
    }

    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        School.Bus item = getItem(i);
        View inflate = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdownview, viewGroup, false);
        ((TextView) inflate.findViewById(R.id.txt_name)).setText(item.getName());
        return inflate;
    }
}
