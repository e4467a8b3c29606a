/*
 * Lets the user enter a school code and checks it with the server before registration. An empty
 * code is stopped locally with a field error. Otherwise a blocking progress dialog shows while
 * verifySchoolCode runs, and every overridden callback hides it. A valid reply becomes a School
 * with its course list and is passed to RegisterActivity as the school extra; a rejected code
 * shows a toast with the server's message or a fixed text.
 */
package com.veltarel.school.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.School;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;

import retrofit2.Response;

public class CodeVerificationActivity extends AppCompatActivity {
    EditText txt_code;
    private ProgressDialog dialog;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the toolbar's up arrow; onOptionsItemSelected closes the screen when it is tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");

        txt_code = (EditText) findViewById(R.id.txt_code);
        ImageView btnLogin = (ImageView) findViewById(R.id.verify_button);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_code.getText().toString() != null) {

                    login();
                }
            }
        });
    }


    private void login() {

        // Reset errors.
        txt_code.setError(null);

        // Store values at the time of the login attempt.
        String txtcode = txt_code.getText().toString().trim();


        // Only one check exists, so whenever cancel is true, focusView is the code field.
        boolean cancel = false;
        View focusView = null;


        if (TextUtils.isEmpty(txtcode)) {
            txt_code.setError("Enter School Code");
            focusView = txt_code;
            cancel = true;
        }


        if (cancel) {
            focusView.requestFocus();
        } else {
            // Shown before the call and not cancelable; each callback below hides it.
            showProgress("Logging In");
            ((AppService) ServiceLoader.createService(AppService.class))
                    .verifySchoolCode(txtcode)
                    .enqueue(new DataCallback<JsonObject>(this, true) {
                        @Override
                        protected void failure(Throwable t) {
                            CodeVerificationActivity.this.hideProgress();
                        }

                        @Override
                        protected void failure(Response<JsonObject> response) {
                            CodeVerificationActivity.this.hideProgress();
                            Toast.makeText(getBaseContext(), "Invalid School Code", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        protected void success(Response<JsonObject> response) {
                            CodeVerificationActivity.this.hideProgress();
                            JsonObject object = response.body();
                            // A passing status needs both the school and courses keys: the courses
                            // array is parsed separately and attached to the School before it is
                            // sent on.
                            if (Util.validateResponseStatus(object, CodeVerificationActivity.this)) {
                                School school = Util.convert(Util.json(object.get("school").getAsJsonObject()), School.class);
                                school.setCourses(Util.convert(Util.json(object.get("courses").getAsJsonArray()), School.Course[].class));
                                startActivity(new Intent(CodeVerificationActivity.this, RegisterActivity.class).putExtra("school", school));
                            } else if (Util.validateResponseKey(object, "message")) {
                                Toast.makeText(getApplicationContext(), object.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void clearLoader() {
                            CodeVerificationActivity.this.hideProgress();
                        }
                    });
        }
    }

    /**
     * Dismisses rather than hides, which is also what onDestroy relies on.
     */
    protected void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Created once and reused; later calls only update the message.
     */
    protected void showProgress(String msg) {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
        }
        dialog.setMessage(msg);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing first keeps a showing dialog from outliving the screen's window.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back by finishing this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
