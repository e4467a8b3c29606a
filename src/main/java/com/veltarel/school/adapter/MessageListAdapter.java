package com.veltarel.school.adapter;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltarel.school.R;
import com.veltarel.school.model.Message;
import com.veltarel.school.util.Util;

/**
 * One row per message. createdAt must be in the form yyyy-MM-dd HH:mm:ss; it is split into a
 * two-digit day, an abbreviated month name and a four-digit year, plus sender and body.
 */
public class MessageListAdapter extends ArrayAdapter<Message> {


    Context context;

    public MessageListAdapter(Context context, Message[] users) {
        super(context, 0, users);
        this.context = context;

    }

    @RequiresApi(api = 23)
    public View getView(int i, View view, ViewGroup viewGroup) {


        Message item = getItem(i);
        View inflate = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.message_listview, viewGroup, false);
        TextView textView = (TextView) inflate.findViewById(R.id.txt_message_date);
        TextView textView2 = (TextView) inflate.findViewById(R.id.txt_message_month);
        TextView textView3 = (TextView) inflate.findViewById(R.id.txt_message_year);
        TextView textView4 = (TextView) inflate.findViewById(R.id.txt_message_sent_by);
        TextView textView5 = (TextView) inflate.findViewById(R.id.txt_message);
        // The same timestamp is parsed three times, once for each field shown.
        textView.setText(Util.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm:ss", "dd"));
        textView2.setText(Util.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm:ss", "MMM"));
        textView3.setText(Util.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm:ss", "yyyy"));
        textView4.setText(item.getSentBy());
        textView5.setText(item.getBody());


        return inflate;
    }

}
