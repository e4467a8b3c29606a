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

/**
 * Items are country names. Each name, lowercased, is also the name of its flag drawable.
 * onlyShowCode shows the dialing code in place of the name, in the closed spinner only.
 */
public class CountryAdapter extends ArrayAdapter<String> {


    Context context;
    boolean onlyShowCode;
    /**
     * Keys must match the item strings exactly, including case. A name missing from this map gives
     * a null code, which shows as empty text when onlyShowCode is set.
     */
    Map<String,String> countryCode=new HashMap<>();
    public CountryAdapter(Context context, String[] users,boolean onlyShowCode) {
        super(context, 0, users);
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Clears the parent's padding so the flag and text sit flush with the spinner edge.
        viewGroup.setPadding(0, 0, 0, 0);

        String item = getItem(i);
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spinner_country_selected, viewGroup
                , false);
        inflate.setPadding(0, 0, 0, 0);
        TextView textView = (TextView) inflate.findViewById(R.id.tv_tinted_spinner);
        if (onlyShowCode) {
            textView.setText(countryCode.get(item));
        } else {
            textView.setText(item);
        }
        ImageView imageView = (ImageView) inflate.findViewById(R.id.countryFlagImage);
        imageView.setImageResource(Util.getDrawableFromName(context,item.toLowerCase()));

        return inflate;
    }

    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        String item = getItem(i);
        View inflate = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_country_dropdown_view, viewGroup, false);
        TextView textView = (TextView) inflate.findViewById(R.id.tv_tinted_spinner);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.countryFlagImage);
        imageView.setImageResource(Util.getDrawableFromName(context,item.toLowerCase()));
        textView.setText(item);
        return inflate;
    }


    /**
     * getIdentifier returns 0 when no resource has that name. Any exception from the lookup is
     * rethrown unchecked.
     */
    public static int getResourseId(Context context, String str, String str2, String str3) throws RuntimeException {
        try {
            return context.getResources().getIdentifier(str, str2, str3);
        } catch (Exception e) {
            throw new RuntimeException("Error getting Resource ID.", e);
        }
    }
}
