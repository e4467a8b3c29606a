/*
 * Lists the signed-in user's messages. On resume it first draws any cached copy stored under
 * "messages", then fetches from the server when a network is present. A valid reply overwrites the
 * cache and redraws the list, so the cache always holds the last valid response. A profile change
 * fetches directly, without the cache or the connectivity check.
 */
package com.veltarel.school.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.veltarel.school.R;
import com.veltarel.school.SchoolApplication;
import com.veltarel.school.adapter.MessageListAdapter;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Message;
import com.veltarel.school.model.Profile;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class MessageActivity extends BaseActivity {

    public MessageListAdapter messageListAdapter;
    public ListView listView;

    private RelativeLayout linearLayout;
    private LinearLayout linearDataNotFound;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        linearLayout = (RelativeLayout) findViewById(R.id.linearLayout);

        linearDataNotFound = (LinearLayout) findViewById(R.id.linearDataNotFound);

        listView = (ListView) findViewById(R.id.list);
        listView.setDivider(null);

    }

    @Override
    void onItemSelected(Profile profile) {
        // A profile change goes straight to the network, skipping the cache and the offline
        // snackbar.
        getMessage();
    }

    @Override
    public void onResume() {
        super.onResume();
        callApi();
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.menu_message;
    }

    public void callApi() {
        JsonObject messages =  Util.readObject(JsonObject.class,this,"messages",null);
        // The cached list is shown first so something appears before the network reply, or with no
        // network at all.
        if(messages != null && !messages.isJsonNull()) {
            updateMessage(messages);
        }
        if (!isConnectedToInternet()) {
            // While offline only the cached list, if any, is shown.
            Snackbar.make(linearLayout, "No Internet Connection", Snackbar.LENGTH_LONG).show();
        }
        else{
            getMessage();
        }
    }

    public void getMessage(){
        AppService service = ServiceLoader.createService(AppService.class);
        String token = "Bearer "+Util.getApiToken(this);
        Call<JsonObject> call = service.messages(token);
        call.enqueue(new DataCallback<JsonObject>(this,true,false) {
            @Override
            protected void success(Response<JsonObject> response) {
                JsonObject result = response.body();
                // Only replies with a valid status are cached and shown, so the cache keeps the
                // last good list.
                if(Util.validateResponseStatus(result,MessageActivity.this)) {
                    Util.writeObject(MessageActivity.this, "messages", result);
                    updateMessage(result);
                }
            }

            @Override
            protected void failure(Throwable t) {

            }

            @Override
            protected void failure(Response<JsonObject> response) {

            }
        });
    }

    /**
     * Expects a "messages" array in the result and converts it through a JSON string into Message
     * objects. A new adapter is built on every call.
     */
    public void updateMessage(JsonObject result){
        Message [] messages = Util.convert(Util.json(result.get("messages").getAsJsonArray()),Message[].class);
        if(messages!=null && messages.length>0) {
            linearDataNotFound.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            messageListAdapter = new MessageListAdapter(this, messages);
            listView.setAdapter(messageListAdapter);
        }
        else{
            // An empty array shows the empty-state view in place of the list.
            linearDataNotFound.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Static, using the application context, so it can be called without an activity. A network
     * that is still connecting counts as connected.
     */
    public static boolean isConnectedToInternet() {
        ConnectivityManager conMgr = (ConnectivityManager) SchoolApplication.getInstance()
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


}
