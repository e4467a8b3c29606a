/*
 * Fills a list of messages with one message_listview row each. A row shows the creation date split
 * into day, month and year, along with the sender and the body.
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
import com.veltarel.school.model.Message;
import com.veltarel.school.util.Util;

public class MessageListAdapter extends ArrayAdapter<Message> {


    Context context;

    /**
     * Messages appear in the order of the given array; the adapter does no sorting.
     */
    public MessageListAdapter(Context context, Message[] messages) {
        super(context, 0, messages);
        this.context = context;

    }

    @RequiresApi(api = 23)
    public View getView(int position, View view, ViewGroup viewGroup) {


        Message item = getItem(position);
        View itemView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.message_listview, viewGroup, false);
        TextView txtDay = (TextView) itemView.findViewById(R.id.txt_message_date);
        TextView txtMonth = (TextView) itemView.findViewById(R.id.txt_message_month);
        TextView txtYear = (TextView) itemView.findViewById(R.id.txt_message_year);
        TextView txtSentBy = (TextView) itemView.findViewById(R.id.txt_message_sent_by);
        TextView txtMessage = (TextView) itemView.findViewById(R.id.txt_message);
        // createdAt is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and reformatted three times.
        // This gives the two-digit day ("dd"), the short month name ("MMM") and the four-digit
        // year ("yyyy") in separate views.
        txtDay.setText(Util.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm:ss", "dd"));
        txtMonth.setText(Util.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm:ss", "MMM"));
        txtYear.setText(Util.formatDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm:ss", "yyyy"));
        txtSentBy.setText(item.getSentBy());
        txtMessage.setText(item.getBody());


        return itemView;
    }

}
