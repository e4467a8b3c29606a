/*
 * Backs a country spinner whose items are country names. The collapsed view shows the country's
 * flag with either the name or its dialing code, as chosen by onlyShowCode. Each dropdown row
 * shows the flag and the name. Flags are looked up by drawable name through
 * Util.getDrawableFromName, and the dialing codes come from a fixed map filled in the constructor.
 */
package com.veltarel.school.adapter;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltarel.school.R;
import com.veltarel.school.util.Util;

import java.util.HashMap;
import java.util.Map;

public class CountryAdapter extends ArrayAdapter<String> {


    Context context;
    boolean onlyShowCode;
    /**
     * Maps a country name, as it appears in the items array, to its dialing code. Only six names
     * have an entry.
     */
    Map<String,String> countryCode=new HashMap<>();
    public CountryAdapter(Context context, String[] countries,boolean onlyShowCode) {
        super(context, 0, countries);
        this.context = context;
        this.onlyShowCode=onlyShowCode;
        countryCode=new HashMap<>();
        countryCode.put("Ghana","+233");
        countryCode.put("India","+91");
        countryCode.put("Canada","+1");
        countryCode.put("Philippines","+63");
        countryCode.put("Zimbabwe","+263");
        countryCode.put("Kenya","+254");


    }

    @RequiresApi(api = 23)
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Clears the spinner's own padding so the selected view lines up with its edges.
        viewGroup.setPadding(0, 0, 0, 0);

        String item = getItem(position);
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spinner_country_selected, viewGroup
                , false);
        itemView.setPadding(0, 0, 0, 0);
        TextView textView = (TextView) itemView.findViewById(R.id.tv_tinted_spinner);
        if (onlyShowCode) {
            // get returns null for any name that is not one of the six keys put in the
            // constructor.
            textView.setText(countryCode.get(item));
        } else {
            textView.setText(item);
        }
        ImageView imageView = (ImageView) itemView.findViewById(R.id.countryFlagImage);
        // The drawable is looked up by the lowercased country name, so "India" becomes "india".
        imageView.setImageResource(Util.getDrawableFromName(context,item.toLowerCase()));

        return itemView;
    }

    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        String item = getItem(position);
        View itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_country_dropdown_view, viewGroup, false);
        TextView textView = (TextView) itemView.findViewById(R.id.tv_tinted_spinner);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.countryFlagImage);
        imageView.setImageResource(Util.getDrawableFromName(context,item.toLowerCase()));
        textView.setText(item);
        return itemView;
    }


    /**
     * Looks up a resource id by name, type and package. getIdentifier returns 0 when nothing
     * matches, and any exception it throws is wrapped in a RuntimeException.
     */
    public static int getResourseId(Context context, String name, String defType, String defPackage) throws RuntimeException {
        try {
            return context.getResources().getIdentifier(name, defType, defPackage);
        } catch (Exception e) {
            throw new RuntimeException("Error getting Resource ID.", e);
        }
    }
}
