/*
 * Shared Retrofit callback that sorts each reply into success or failure before subclass code sees
 * it. Successful HTTP replies are reduced to a JSON object, and an "error": true flag in that
 * object turns them into failures. A code of 101 instead sends the user to login or shows a toast.
 * An HTTP 401 wipes stored data and restarts at LoginActivity, then still reports failure. Network
 * errors show an optional toast before reaching failure(Throwable).
 */
package com.veltarel.school.api;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.veltarel.school.activity.LoginActivity;
import com.veltarel.school.util.Util;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class DataCallback<T> implements Callback<T> {

    private Context context;
    /**
     * Defaults to true, so only the three-argument constructor can silence the offline toast.
     */
    private boolean showNoInternetMessage = true;
    private boolean handleLogin;

    public DataCallback(Context context, boolean handleLogin) {
        this.context = context;
        this.handleLogin = handleLogin;
    }

    public DataCallback(Context context, boolean handleLogin, boolean showNoInternetMessage) {
        this.context = context;
        this.handleLogin = handleLogin;
        this.showNoInternetMessage = showNoInternetMessage;
    }

    /**
     * Defaults handleLogin to true, so an error code 101 opens LoginActivity instead of showing a
     * toast.
     */
    public DataCallback(Context context) {
        this(context, true);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            T object = response.body();
            if (object instanceof JsonObject) {
                handleResponse(response, (JsonObject) object);
            } else {
                // Non-JsonObject bodies are turned into a tree so typed responses can be checked
                // the same way. A null body becomes JsonNull, which is not an object, and so goes
                // straight to success.
                Gson gson = new Gson();
                JsonElement element = gson.toJsonTree(object);
                if (element.isJsonObject()) {
                    handleResponse(response, element.getAsJsonObject());
                } else {
                    success(response);
                }
            }
        } else {
            // The login screen is opened with flags that clear the task, and stored data is wiped
            // first, so the user cannot navigate back into a stale session.
            if (response.code() == 401) {
                Toast.makeText(context, "Oops.. something went wrong", Toast.LENGTH_LONG).show();
                Util.clearAllData(context);
                Intent intent = new Intent(context, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }

            // Runs for every non-2xx reply, including the 401 case above, so subclasses must
            // tolerate being called after the redirect.
            failure(response);
        }

    }


    private void handleResponse(Response<T> response, JsonObject data) {
        JsonElement element = data.get("error");

        // An absent "error" key counts as success. Only an explicit true value enters the error
        // path.
        if (element != null && element.getAsBoolean()) {
            JsonElement codeElement = data.get("code");
            // For code 101, neither success nor failure is called; clearLoader is the only hook a
            // subclass gets.
            if (codeElement != null && codeElement.getAsInt() == 101) {
                if (handleLogin) {
                    context.startActivity(new Intent(context, LoginActivity.class));
                } else {
                    Toast.makeText(context,
                            "Invalid username/password",
                            Toast.LENGTH_LONG)
                            .show();
                }
                clearLoader();
            } else {
                failure(response);
            }
        } else {
            success(response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        t.printStackTrace();
        if (t.getCause() != null) {
            t.getCause().printStackTrace();
        }
        // When the flag is off, only the toast is skipped; failure(t) is still called.
        if (showNoInternetMessage)

            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
        failure(t);
    }

    protected abstract void success(Response<T> response);

    protected abstract void failure(Response<T> response);

    protected abstract void failure(Throwable t);

    /**
     * Empty by default; subclasses override it to hide progress UI when error code 101 is handled.
     */
    public void clearLoader() {

    }

}
