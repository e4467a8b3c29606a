/*
 * Signs the user in by mobile number through a one-time password. When a login already exists,
 * onCreate refreshes the device info, opens the dashboard and finishes. Otherwise it stores the
 * default base URL. The country spinner decides which backend ServiceLoader builds services for,
 * but only while logged out, and it starts on the device locale's country when that is in the
 * list. A login tap checks the number length and connectivity, sends the OTP request, and on a
 * valid reply opens OTP verification with the number.
 */
package com.veltarel.school.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.adapter.CountryAdapter;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.util.ConnectionDetector;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    TextView login_button;
    EditText mobile_edit;
    String countryDisplay;
    TextView txt_register;
    ConnectionDetector cd;
    boolean isNetworkAvailable;

    ProgressDialog dialog;

    Spinner countrySpinner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // This is the country name in the device's display language. It must match a spinner entry
        // exactly to preselect it.
        countryDisplay = getResources().getConfiguration().locale.getDisplayCountry();
        if(Util.isLoggedIn(this)){
            Util.updateDeviceInfo(this);
            startActivity(new Intent(this,DashboardActivity.class));
            // finish() does not return from onCreate, so the views and listeners below are still
            // set up.
            finish();
        }
        else{
            Util.setBaseUrl(this.getResources().getString(R.string.base_url),this);
        }


        mobile_edit = (EditText)findViewById(R.id.login_mobile);
        login_button = (TextView)findViewById(R.id.login_button);
        txt_register = (TextView)findViewById(R.id.register);
        txt_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,CodeVerificationActivity.class);
                startActivity(intent);
            }
        });
        cd = new ConnectionDetector();
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isNetworkAvailable = cd.isConnectingToInternet(LoginActivity.this);
                final String mobile_no = mobile_edit.getText().toString();
                // Only the length is checked: fewer than 10 characters is rejected, and any longer
                // input is sent as typed.
                if(mobile_no.length()<10){
                    Toast.makeText(LoginActivity.this,"Please enter a valid mobile number",Toast.LENGTH_SHORT).show();
                }else if(!isNetworkAvailable){
                    Toast.makeText(LoginActivity.this,"No Internet Connection",Toast.LENGTH_SHORT).show();
                }
                else{

                    // login shows the progress dialog again. Because the dialog is reused, the
                    // second call only changes its message.
                    showProgress("Sending OTP...");
                    login(mobile_no);
                }
            }
        });

        countrySpinner = (Spinner) findViewById(R.id.credentailsDeviceSpinner);
        String[] countries = getResources().getStringArray(R.array.country_array);
        countrySpinner.setAdapter(new CountryAdapter(this, countries, false));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // "India" selects base_url, and every other country selects base_url_canada. Both
                // branches do nothing once logged in. The selection made in onCreate also triggers
                // this listener.
                if(countrySpinner.getItemAtPosition(position).equals("India") && !Util.isLoggedIn(LoginActivity.this)){
                    ServiceLoader.recreate(getApplicationContext(),getResources().getString(R.string.base_url));
                }
                else{
                    if(!Util.isLoggedIn(LoginActivity.this)){
                        ServiceLoader.recreate(getApplicationContext(),getResources().getString(R.string.base_url_canada));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        int spinnerPosition = ((CountryAdapter)countrySpinner.getAdapter()).getPosition(countryDisplay);
        // A locale country that is not in the list leaves the spinner on its first entry.
        if(spinnerPosition!=-1)
        countrySpinner.setSelection(spinnerPosition);
    }


    protected void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void showProgress(String message) {
        // Created once and reused. It cannot be cancelled by the user, so it stays until
        // hideProgress runs.
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Maps five country names to dialing prefixes. Any other name, including "India" or null,
     * falls back to "+91"; for example "Kenya" gives "+254".
     */
    public String getCountryCode(String name){
        Map<String,String> map = new HashMap<>();
        map.put("Ghana","+233");
        map.put("Canada","+1");
        map.put("Philippines","+63");
        map.put("Zimbabwe","+263");
        map.put("Kenya","+254");


        String code= map.get(name);
        if (code == null) {
            return "+91"; //default
        }
        else{
            return code;
        }

    }





    private void login(final String mobile_no) {
        showProgress("Sending OTP....");
        AppService service = ServiceLoader.createService(AppService.class);
        Call<JsonObject> call = service.otpSend(mobile_no);
        call.enqueue(new DataCallback<JsonObject>(this,false){
            @Override
            protected void failure(Throwable t) {
                hideProgress();
            }

            @Override
            protected void failure(Response<JsonObject> response) {
                // An error reply shows the server's "message" field, if present, as a toast.
                hideProgress();
                JsonObject result = response.body();
                if (Util.validateResponseKey(result,"message")) {
                    Toast.makeText(getApplicationContext(),result.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void success(Response<JsonObject> response) {
                hideProgress();
                JsonObject result = response.body();
                // The server message is shown in both branches, but only a valid status opens the
                // OTP screen. LoginActivity stays on the back stack.
                if(Util.validateResponseStatus(result,getApplicationContext())){
                    if (Util.validateResponseKey(result,"message")) {
                        Toast.makeText(getApplicationContext(),result.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent(LoginActivity.this,OtpVerificationActivity.class);
                    intent.putExtra("mobile_no",mobile_no);
                    startActivity(intent);
                }
                else{
                    if (Util.validateResponseKey(result,"message")) {
                        Toast.makeText(getApplicationContext(),result.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
    }


}
