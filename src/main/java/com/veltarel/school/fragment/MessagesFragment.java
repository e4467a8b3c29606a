/*
 * Lists messages, first from a cached copy and then from the messages endpoint when a network is
 * available. callApi renders the JSON stored under the "messages" key, then either calls
 * getMessage or shows a no-connection snackbar. A successful response that passes the status check
 * is written back under the same key before updateMessage renders it. updateMessage either
 * installs a new adapter or shows the empty-state view. MainActivity's refresh listener is set in
 * both onCreateView and onResume, each time pointing at callApi.
 */
package com.veltarel.school.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.veltarel.school.R;
import com.veltarel.school.SchoolApplication;
import com.veltarel.school.activity.MainActivity;
import com.veltarel.school.adapter.MessageListAdapter;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Message;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class MessagesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Root layout, used as the anchor for the offline snackbar.
     */
    private RelativeLayout linearLayout;
    private LinearLayout linearDataNotFound;
    public ListView listView;
    public MessageListAdapter messageListAdapter;

    public MessagesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessagesFragment.
     */
    public static MessagesFragment newInstance(String param1, String param2) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        linearLayout = view.findViewById(R.id.linearLayout);
        linearDataNotFound = view.findViewById(R.id.linearDataNotFound);
        listView = view.findViewById(R.id.list);
        listView.setDivider(null);
        ((MainActivity) getActivity()).setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh() {
                callApi();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop clears the refresh listener, so it is set again here for a view that is kept.
        ((MainActivity) getActivity()).setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh() {
                callApi();
            }
        });
        // Runs on every resume, so returning to the screen shows cached data at once and refetches
        // when online.
        callApi();
    }

    public void callApi() {
        // With nothing cached, the null fallback means nothing is drawn before the network reply.
        JsonObject cachedData = Util.readObject(JsonObject.class, getContext(), "messages", null);
        if (cachedData != null && !cachedData.isJsonNull()) {
            updateMessage(cachedData);
        }
        // When offline, the cached list stays in place and only the snackbar appears. With neither
        // a cache nor a network, the views stay as the layout inflated them.
        if (isConnectedToInternet()) {
            getMessage();
        } else {
            Snackbar.make(linearLayout, "No Internet Connection", Snackbar.LENGTH_LONG).show();
        }
    }

    public void getMessage() {
        AppService service = ServiceLoader.createService(AppService.class);
        Call<JsonObject> call = service.messages("Bearer " + Util.getApiToken(getContext()));

        call.enqueue(new DataCallback<JsonObject>(getContext(), true, false) {
            @Override
            protected void success(Response<JsonObject> response) {
                JsonObject object = response.body();
                // Responses that fail the status check, or arrive after the fragment was detached,
                // leave the current list untouched.
                if (isAdded() && Util.validateResponseStatus(object, getContext())) {
                    // Cached before rendering, so the next callApi starts from this response even
                    // when offline.
                    Util.writeObject(getContext(), "messages", object);
                    updateMessage(object);
                }
            }

            @Override
            protected void failure(Response<JsonObject> response) {
            }

            @Override
            protected void failure(Throwable t) {
            }
        });

    }

    public void updateMessage(JsonObject model) {
        // Both cached and fresh data pass through here and must hold a "messages" array. A null or
        // zero-length result shows the not-found view; otherwise a new adapter replaces the
        // previous one.
        Message[] messages = Util.convert(Util.json(model.get("messages").getAsJsonArray()), Message[].class);
        if (messages == null || messages.length <= 0) {
            linearDataNotFound.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            linearDataNotFound.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            messageListAdapter = new MessageListAdapter(getContext(), messages);
            listView.setAdapter(messageListAdapter);
        }
    }

    /**
     * Uses the application context, so it does not need an attached fragment. A missing active
     * network, or one that is neither connected nor connecting, counts as offline.
     */
    public static boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) SchoolApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Clears the refresh listener. onResume sets it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).setFragmentRefreshListener(null);
    }
}
