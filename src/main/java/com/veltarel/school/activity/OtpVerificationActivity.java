/*
 * Confirms a mobile login with a one-time code. The number arrives as the "mobile_no" intent extra
 * and the user types the code. A confirm tap sends both to verifyUser with the mode "otp", and a
 * resend tap asks otpSend for a new code for the same number. Both requests run asynchronously and
 * share one progress dialog, which is shown before each call and hidden in every callback. A
 * successful verification stores the returned profiles and replaces the whole task with the
 * dashboard.
 */
package com.veltarel.school.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;

import retrofit2.Response;

public class OtpVerificationActivity extends AppCompatActivity {


    /**
     * The typed code; login_confirm and resend_code are tappable text views rather than buttons.
     */
    EditText otp_edit;
    ProgressDialog dialog;
    TextView login_confirm,resend_code;
    Toolbar toolbar;
    String mobile_no;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.otp_check);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");

        // Read once here and reused by both requests; if the extra is absent, it stays null and is
        // passed on unchanged to both service calls.
        mobile_no=getIntent().getStringExtra("mobile_no");
        otp_edit=(EditText)findViewById(R.id.login_otp);
        login_confirm=(TextView)findViewById(R.id.login_confirm);
        resend_code=(TextView)findViewById(R.id.txt_resend_code);
        resend_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resendOtp calls showProgress again with its own text, so the dialog ends up
                // showing "Sending OTP....". The same dialog instance only has its message
                // replaced.
                showProgress("Resend OTP...");
                resendOtp();
            }
        });
        login_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only emptiness is checked, so any non-empty text, including spaces, is sent as
                // the code.
                if(otp_edit.getText().toString().length()<1){
                    Toast.makeText(OtpVerificationActivity.this,"Please enter OTP",Toast.LENGTH_SHORT).show();
                }else {
                    login(mobile_no, otp_edit.getText().toString());
                }
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("On","On SmsReceiver");
    }

    /**
     * dismiss removes the window and keeps the one dialog instance for showProgress to reuse.
     */
    protected void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Creates the dialog on first use and reuses it afterwards. It is not cancelable, so only
     * hideProgress, called from a callback, removes it.
     */
    protected void showProgress(String message) {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Back always starts a new login screen and finishes this one, rather than popping the back
     * stack.
     */
    @Override
    public void onBackPressed() {
        Intent loginIntent = new Intent(OtpVerificationActivity.this, LoginActivity.class);

        startActivity(loginIntent);
        finish();
    }

    private void resendOtp() {
        showProgress("Sending OTP....");
        ((AppService) ServiceLoader.createService(AppService.class))
                .otpSend(mobile_no)
                .enqueue(new DataCallback<JsonObject>(this, false) {
                    @Override
                    protected void success(Response<JsonObject> response) {
                        hideProgress();
                        JsonObject result = response.body();

                        // Both branches show the server's message when it is present, so the user
                        // sees the same toast whether the status check passes or not.
                        if(Util.validateResponseStatus(result, getApplicationContext())){

                            if (Util.validateResponseKey(result, "message"))
                                Toast.makeText(getApplicationContext(), result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }else {
                            if (Util.validateResponseKey(result, "message"))
                                Toast.makeText(getApplicationContext(), result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void failure(Response<JsonObject> response) {
                        hideProgress();
                        // The body is read for a message even on this error path; when
                        // validateResponseKey rejects it, nothing is shown.
                        JsonObject result = response.body();
                        if (Util.validateResponseKey(result, "message"))
                            Toast.makeText(getApplicationContext(), result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    }

                    // Network or conversion failures only hide the progress dialog and show the
                    // user no message.
                    @Override
                    protected void failure(Throwable t) {
                        hideProgress();
                    }
                });
    }

    /**
     * The mobile_no parameter shadows the field of the same name; the confirm listener passes the
     * field's value.
     */
    private void login (String mobile_no,String otp) {
        showProgress("Logging In");
        ((AppService) ServiceLoader.createService(AppService.class))
                .verifyUser(mobile_no,otp,"otp")
                .enqueue(new DataCallback<JsonObject>(this, false) {

                    @Override
                    protected void success(Response<JsonObject> response) {
                        hideProgress();
                        JsonObject result = response.body();
                        if(Util.validateResponseStatus(result,getApplicationContext())){

                            // A passing status without a "profiles" key leaves the user on this
                            // screen with no message.
                            if (Util.validateResponseKey(result, "profiles")) {
                                Util.updateUserAccount(OtpVerificationActivity.this, result.get("profiles").getAsJsonArray(),true);
                                Intent intent = new Intent(OtpVerificationActivity.this, DashboardActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity in the
                                // task, so back from the dashboard cannot reach this screen or the
                                // login screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }

                        }else {
                            if (Util.validateResponseKey(result, "message"))
                                Toast.makeText(getApplicationContext(), result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void failure(Response<JsonObject> response) {
                        hideProgress();
                        JsonObject result = response.body();
                        if (Util.validateResponseKey(result, "message"))
                            Toast.makeText(getApplicationContext(), result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void failure(Throwable t) {
                        hideProgress();
                    }
                });
    }
    /**
     * Up only finishes this activity, unlike back, which also starts a new login screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
