/*
 * Second step of sign-up. It receives the registration details from RegisterActivity through
 * intent extras, asks for an OTP, and submits the same details again together with that OTP. A
 * successful submission saves the returned profiles through Util and opens the dashboard as a
 * fresh task. The resend link requests a new OTP for the stored mobile number. Both requests share
 * one progress dialog that each callback dismisses, and Back leads to the login screen.
 */
package com.veltarel.school.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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

import retrofit2.Call;
import retrofit2.Response;

public class SignUpOTPActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * These fields are filled from the intent in onCreate. Missing int extras default to 0, and
     * missing string extras stay null.
     */
    int company_id,course_id,batch_id;
    String name,father_name,admno,rollno,mobile_no,email;
    EditText otp_edit;
    TextView login_confirm,resend_code;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_check);
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        company_id=getIntent().getIntExtra("company_id",0);
        setTitle("");
        name=getIntent().getStringExtra("name");
        father_name=getIntent().getStringExtra("father_name");
        course_id=getIntent().getIntExtra("course_id",0);
        batch_id=getIntent().getIntExtra("batch_id",0);
        admno=getIntent().getStringExtra("admno");
        // The keys "roll_no" and "mobile_no" must match the names RegisterActivity uses when it
        // puts these extras.
        rollno=getIntent().getStringExtra("roll_no");
        mobile_no=getIntent().getStringExtra("mobile_no");
        email=getIntent().getStringExtra("email");

        otp_edit=(EditText)findViewById(R.id.login_otp);
        login_confirm=(TextView)findViewById(R.id.login_confirm);
        resend_code=(TextView)findViewById(R.id.txt_resend_code);
        resend_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resendOtp shows the same dialog again with its own message, so this text is
                // replaced at once.
                showProgress("Resend OTP...");
                resendOtp();
            }
        });
        login_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected, and the OTP is sent as typed, without trimming.
                if (otp_edit.getText().toString().length() < 1) {
                    Toast.makeText(SignUpOTPActivity.this, "Please enter OTP", Toast.LENGTH_SHORT).show();

                } else {
                    // The device id is read again here instead of coming from the intent.
                    register(company_id, name, father_name, course_id, batch_id, admno, rollno, mobile_no, email, Util.getDeviceId(SignUpOTPActivity.this), otp_edit.getText().toString());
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
     * dismiss() removes the window, and the single dialog can be shown again for later requests.
     */
    protected void hideProgress() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
    /**
     * Reuses one non-cancelable dialog. Calling this while the dialog is showing only swaps its
     * message.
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

    @Override
    public void onBackPressed() {
        // Back opens LoginActivity instead of returning to RegisterActivity, and finishes this
        // screen.
        Intent intent=new Intent(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void resendOtp() {
        showProgress("Sending OTP....");
        AppService service = ServiceLoader.createService(AppService.class);
        // Requests a new OTP for the mobile number received from the intent.
        Call<JsonObject> call = service.otpSend(mobile_no);
        call.enqueue(new DataCallback<JsonObject>(this, false) {
            @Override
            protected void failure(Throwable t) {
                hideProgress();
            }

            @Override
            protected void failure(Response<JsonObject> response) {
                hideProgress();
                JsonObject jsonObject = response.body();
                if (Util.validateResponseKey(jsonObject, "message"))
                    Toast.makeText(getApplicationContext(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void success(Response<JsonObject> response) {
                hideProgress();
                JsonObject jsonObject = response.body();
                // A passing and a failing status are handled the same way: the screen stays open
                // and only the message, if any, is shown.
                if (Util.validateResponseStatus(jsonObject, getApplicationContext())) {
                    if (Util.validateResponseKey(jsonObject, "message"))
                        Toast.makeText(getApplicationContext(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                } else {
                    if (Util.validateResponseKey(jsonObject, "message"))
                        Toast.makeText(getApplicationContext(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }
    private void register(int company_id,String name,String father_name,int course_id,int batch_id,String admno,String rollno,String mobileno,String email,String device_id,String otp) {
        showProgress("Please wait...");
        AppService service = ServiceLoader.createService(AppService.class);
        // Same request as RegisterActivity's first one, but with null in place of "1" and the OTP
        // as the last argument.
        Call<JsonObject> call = service.register(company_id,name,father_name,course_id,batch_id,admno,rollno,mobileno,email,device_id,null,otp);
        call.enqueue(new DataCallback<JsonObject>(this,false){
            @Override
            protected void failure(final Throwable t) {
                hideProgress();
            }
            @Override
            protected void failure(final Response<JsonObject> response) {
                hideProgress();
                JsonObject jsonObject = response.body();
                if (Util.validateResponseKey(jsonObject, "message"))
                    Toast.makeText(getApplicationContext(),jsonObject.get("message").getAsString(),Toast.LENGTH_SHORT).show();
            }
            @Override
            protected void success(final Response<JsonObject> response) {
                hideProgress();
                JsonObject jsonObject = response.body();
                if (Util.validateResponseStatus(jsonObject, getApplicationContext())) {
                    if (Util.validateResponseKey(jsonObject, "message"))
                        Toast.makeText(getApplicationContext(),jsonObject.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                    // The "profiles" array is read without a key check, so a passing response must
                    // include it, or get() returns null and the call throws.
                    Util.updateUserAccount(SignUpOTPActivity.this, jsonObject.get("profiles").getAsJsonArray(), true);
                    Intent intent=new Intent(SignUpOTPActivity.this,DashboardActivity.class);
                    intent.putExtra("byRegister",1);
                    // NEW_TASK with CLEAR_TASK removes this screen, RegisterActivity and any
                    // others from the task, so Back from the dashboard cannot return to sign-up.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (Util.validateResponseKey(jsonObject, "message"))
                    Toast.makeText(getApplicationContext(),jsonObject.get("message").getAsString(),Toast.LENGTH_SHORT).show();

            }


        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow finishes only this screen, which returns to RegisterActivity, unlike Back,
        // which opens the login screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
