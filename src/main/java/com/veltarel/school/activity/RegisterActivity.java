/*
 * Collects a student's registration details for the school passed in the launching intent, sends
 * them as a first registration request, and then passes the same details to SignUpOTPActivity. Two
 * spinners are chained. Choosing a course rebuilds the batch spinner's adapter from that course's
 * batches, and the batch spinner's listener records the chosen batch, so the course and batch
 * fields follow the spinners' latest selections. The register button checks the required fields
 * before calling register. register shows a shared progress dialog while the request runs, and
 * each of its three callbacks dismisses it.
 */
package com.veltarel.school.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.adapter.BatchAdapter;
import com.veltarel.school.adapter.CourseAdapter;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.fonts.EditTextMuliRegular;
import com.veltarel.school.model.School;
import com.veltarel.school.util.CustomSpinner;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView txt_school_name;
    School school;
    CustomSpinner course_spinner,batch_spinner;
    CourseAdapter courseAdapter;
    BatchAdapter batchAdapter;
    /**
     * course and batch hold the current spinner choices, and the register button reads both. batch
     * stays null until the batch spinner reports a selection.
     */
    School.Course course;
    School.Course.Batch batch;
    EditTextMuliRegular txt_name,txt_father_name,txt_admno,txt_rollno,txt_mobile,txt_email;
    AppCompatButton register_btn;
    /**
     * showProgress creates this dialog the first time and reuses it for later requests.
     */
    private ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        txt_name=(EditTextMuliRegular)findViewById(R.id.txt_name);
        txt_father_name=(EditTextMuliRegular)findViewById(R.id.txt_father_name);
        txt_admno=(EditTextMuliRegular)findViewById(R.id.txt_admno);
        txt_rollno=(EditTextMuliRegular)findViewById(R.id.txt_rollno);
        txt_mobile=(EditTextMuliRegular)findViewById(R.id.txt_mobileno);
        txt_email=(EditTextMuliRegular)findViewById(R.id.txt_email);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");
        txt_school_name=(TextView)findViewById(R.id.txt_school_name);
        Intent intent=getIntent();
        // The launching activity must put a School parcelable under "school". Without it, getName
        // on the next line throws a NullPointerException.
        school=intent.getParcelableExtra("school");
        txt_school_name.setText(school.getName());
        course_spinner=(CustomSpinner)findViewById(R.id.courses_spinner);
        batch_spinner=(CustomSpinner)findViewById(R.id.batch_spinner);

        // Every course selection replaces the batch list, including the spinner's initial
        // selection once its adapter is set.
        course_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same getCourses() array the course adapter is built from,
                // so it maps directly to a course.
                course=school.getCourses()[position];
                //pass course object to Batchadapter to populate course object's batches in batch_spinner.
                batchAdapter = new BatchAdapter(RegisterActivity.this, Arrays.asList(school.getCourses()[position].getBatches()));
                // The batch field is only set by batch_spinner's own listener, which fires for the
                // new adapter's first batch. A course without batches leaves it null.
                batch = null;
                batch_spinner.setAdapter(batchAdapter);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        courseAdapter = new CourseAdapter(this,Arrays.asList(school.getCourses()));
        course_spinner.setAdapter(courseAdapter);
        batch_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The course listener set course before this adapter existed, so position indexes
                // that course's batches. For example, position 2 picks getBatches()[2].
                batch=course.getBatches()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        register_btn=(AppCompatButton)findViewById(R.id.register_btn);
        register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Errors from an earlier click are cleared first, so only the current problem is
                // marked.
                txt_name.setError(null);
                txt_father_name.setError(null);
                txt_admno.setError(null);
                txt_mobile.setError(null);
                txt_email.setError(null);
                String name=txt_name.getText().toString().trim();
                String father_name=txt_father_name.getText().toString().trim();
                String admno=txt_admno.getText().toString().trim();
                String rollno=txt_rollno.getText().toString().trim();
                String mobileno=txt_mobile.getText().toString().trim();
                String email=txt_email.getText().toString().trim();
                boolean cancel = false;
                View focusView = null;

                // The else-if chain stops at the first failing check. If name and mobile are both
                // empty, only the name field gets an error. Admission number, roll number and
                // email are not required.
                if (TextUtils.isEmpty(name)) {
                    txt_name.setError("Enter Name");
                    focusView = txt_name;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(father_name)) {
                    txt_father_name.setError("Enter Father Name");
                    focusView = txt_father_name;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(mobileno)) {
                    txt_mobile.setError("Enter Mobile No.");
                    focusView = txt_mobile;
                    cancel = true;
                }
                else if (batch == null) {
                    Toast.makeText(RegisterActivity.this, "Select Batch", Toast.LENGTH_SHORT).show();
                    focusView = batch_spinner;
                    cancel = true;
                }
                if (cancel) {
                    // A required field is empty; focus it.
                    focusView.requestFocus();
                }
                else{
                    // Reads course and batch as the spinners last set them.
                    register(school.getId(), name, father_name, course.getId(), batch.getId(), admno, rollno, mobileno, email, Util.getDeviceId(RegisterActivity.this));
                }
            }
        });
    }


    /**
     * Sends the first registration request. Its last two arguments are "1" and null;
     * SignUpOTPActivity's request sends null and the entered OTP in those positions.
     */
    private void register(int company_id,String name,String father_name,int course_id,int batch_id,String admno,String rollno,String mobileno,String email,String device_id) {
        showProgress("Register...");
        AppService service = ServiceLoader.createService(AppService.class);
        Call<JsonObject> call = service.register(company_id,name,father_name,course_id,batch_id,admno,rollno,mobileno,email,device_id,"1",null);
        call.enqueue(new DataCallback<JsonObject>(this, false){


            @Override
            protected void success(final Response<JsonObject> response) {
                hideProgress();
                JsonObject jsonObject = response.body();
                // Only a response that passes the status check opens the OTP screen. Its message,
                // if present, is shown first.
                if (Util.validateResponseStatus(jsonObject, getApplicationContext())) {
                    if (Util.validateResponseKey(jsonObject, "message"))
                        Toast.makeText(getApplicationContext(),jsonObject.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                    // Forwards every registration field except the device id, which
                    // SignUpOTPActivity reads again itself. The keys "roll_no" and "mobile_no"
                    // must match the names that screen reads.
                    Intent intent=new Intent(RegisterActivity.this,SignUpOTPActivity.class);
                    intent.putExtra("company_id",school.getId());
                    intent.putExtra("name",name);
                    intent.putExtra("father_name",father_name);
                    intent.putExtra("course_id",course_id);
                    intent.putExtra("batch_id",batch_id);
                    intent.putExtra("admno",admno);
                    intent.putExtra("roll_no",rollno);
                    intent.putExtra("mobile_no",mobileno);
                    intent.putExtra("email",email);
                    startActivity(intent);
                } else if (Util.validateResponseKey(jsonObject, "message"))
                    Toast.makeText(getApplicationContext(),jsonObject.get("message").getAsString(),Toast.LENGTH_SHORT).show();

            }

            @Override
            protected void failure(final Response<JsonObject> response) {
                hideProgress();
                JsonObject jsonObject = response.body();
                if (Util.validateResponseKey(jsonObject, "message"))
                    Toast.makeText(getApplicationContext(),jsonObject.get("message").getAsString(),Toast.LENGTH_SHORT).show();

            }

            @Override
            protected void failure(final Throwable t) {
                // The call failed without a response, so the dialog is closed and no message is
                // shown.
                hideProgress();
            }
        });
    }
    /**
     * dismiss() removes the window, and showProgress can show the same dialog object again.
     */
    protected void hideProgress() {
        if (dialog!=null&&dialog.isShowing())
            dialog.dismiss();
    }

    protected void showProgress(String message) {
        // The dialog is built once and made non-cancelable, so Back cannot close it during a
        // request. Later calls only change its message.
        if (dialog==null) {
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
        }
        dialog.setMessage(message);
        dialog.show();
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow enabled in onCreate closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
