/*
 * Shows stoppages either in a spinner or, with isChooser set, as rows of the chooser's stoppage
 * list. getView chooses stoppage_list_view or dropdownview_selected by isChooser, and
 * getDropDownView uses dropdownview. Each of them puts the stoppage name into txt_name.
 */
package com.veltarel.school.adapter;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltarel.school.R;
import com.veltarel.school.model.School;

import java.util.List;

public class StoppageAdapter extends ArrayAdapter<School.Stoppage> {


    /**
     * Set at construction. True selects the list-row layout in getView.
     */
    boolean isChooser=false;
    private List<School.Stoppage> stoppageList;
    private Context context;

    public StoppageAdapter(Context context, List<School.Stoppage> list, boolean isChooser) {
        super(context, 0, list);
        this.context = context;
        this.stoppageList = list;
        this.isChooser=isChooser;
    }

    @RequiresApi(api = 23)
    public View getView(int position, View view, ViewGroup viewGroup) {
        School.Stoppage item = getItem(position);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated first and discarded when isChooser is true, so both layouts need a txt_name
        // view.
        View itemView = layoutInflater.inflate(R.layout.dropdownview_selected, viewGroup, false);
        if(isChooser){
            itemView = layoutInflater.inflate(R.layout.stoppage_list_view, viewGroup, false);

        }
        ((TextView) itemView.findViewById(R.id.txt_name)).setText(item.getName());
        return itemView;
    }

    /**
     * Spinner dropdown row, and isChooser is ignored here.
     */
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        School.Stoppage item = getItem(position);
        View itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dropdownview, viewGroup, false);
        ((TextView) itemView.findViewById(R.id.txt_name)).setText(item.getName());
        return itemView;
    }
}
