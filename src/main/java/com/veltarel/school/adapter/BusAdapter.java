/*
 * Shows buses either in a spinner or, with isChooser set, as rows of the transport chooser's bus
 * list. getView picks its layout by isChooser, while getDropDownView uses the spinner dropdown
 * layout in both modes. Each of them sets the bus name in txt_name.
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

public class BusAdapter extends ArrayAdapter<School.Bus> {


    /**
     * True gives getView the bus_list_view row, and false keeps the spinner's
     * dropdownview_selected view.
     */
    boolean isChooser=false;
    private List<School.Bus> busList;
    private Context context;

    public BusAdapter(Context context, List<School.Bus> list,boolean isChooser) {
        super(context, 0, list);
        this.context = context;
        this.isChooser=isChooser;
        this.busList = list;
    }

    @Nullable
    public School.Bus getItem(int position) {
        return super.getItem(position);
    }

    @RequiresApi(api = 23)
    public View getView(int position, View view, ViewGroup viewGroup) {
        School.Bus item = getItem(position);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The spinner layout is inflated first and replaced when isChooser is set, so both layouts
        // need a txt_name view for the setText below.
        View itemView = layoutInflater.inflate(R.layout.dropdownview_selected, viewGroup, false);
        if(isChooser){
            itemView = layoutInflater.inflate(R.layout.bus_list_view, viewGroup, false);

        }
        ((TextView) itemView.findViewById(R.id.txt_name)).setText(item.getName());
        return itemView;
    }

    /**
     * Used when the adapter backs a spinner, and isChooser has no effect here.
     */
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        School.Bus item = getItem(position);
        View itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdownview, viewGroup, false);
        ((TextView) itemView.findViewById(R.id.txt_name)).setText(item.getName());
        return itemView;
    }
}
