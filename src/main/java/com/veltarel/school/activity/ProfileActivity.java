/*
 * Shows and edits the signed-in student's profile. On creation it loads the student through the
 * profile endpoint, then the school settings, and only then fills the course spinner. Selecting a
 * course fills the batch spinner, and both selections are matched to the student's stored course
 * and batch ids. The update button checks name, father's name and mobile, then sends the form with
 * the selected course and batch. A photo is picked from the gallery or camera, cropped square into
 * the cache folder and uploaded as a multipart part, and returned profiles are stored through
 * Util.updateUserAccount.
 */
package com.veltarel.school.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.veltarel.school.R;
import com.veltarel.school.adapter.BatchAdapter;
import com.veltarel.school.adapter.CourseAdapter;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.fonts.EditTextMuliRegular;
import com.veltarel.school.model.School;
import com.veltarel.school.model.Student;
import com.veltarel.school.util.CustomSpinner;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {
    Toolbar toolbar;

    EditTextMuliRegular txt_name, txt_father_name, txt_admno, txt_rollno, txt_mobile, txt_email;
    CustomSpinner course_spinner,batch_spinner;
    CourseAdapter courseAdapter;
    BatchAdapter batchAdapter;
    CircleImageView imageView;
    AppCompatButton update_btn;
    ImageView edit_profile_photo;

    /**
     * Target file for a camera capture. It is set each time the chooser opens and read back in
     * onActivityResult.
     */
    private Uri imageUri;
    /**
     * Set by getSettings. The course spinner gets its adapter only in setCourse, after this is
     * set, so its listener can index into these courses.
     */
    School school;
    /**
     * course and batch mirror the current spinner selections and supply the ids sent by the update
     * request.
     */
    School.Course course;
    School.Course.Batch batch;
    School.Bus bus;
    MultipartBody.Part fileToUpload;
    Student student;
    /**
     * When true, getProfile reuses the already loaded school instead of fetching the settings
     * again, then clears the flag.
     */
    boolean changeStudent=false;

    /**
     * Called with the activity is first created.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");

        imageView = (CircleImageView) findViewById(R.id.profile_photo);
        edit_profile_photo=(ImageView)findViewById(R.id.edit_profile_photo);
        edit_profile_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePopup();
            }
        });
        txt_name = (EditTextMuliRegular) findViewById(R.id.txt_name);
        txt_father_name = (EditTextMuliRegular) findViewById(R.id.txt_father_name);
        txt_admno = (EditTextMuliRegular) findViewById(R.id.txt_admno);
        txt_rollno = (EditTextMuliRegular) findViewById(R.id.txt_rollno);
        txt_mobile = (EditTextMuliRegular) findViewById(R.id.txt_mobileno);
        txt_email = (EditTextMuliRegular) findViewById(R.id.txt_email);
        course_spinner=(CustomSpinner)findViewById(R.id.courses_spinner);
        batch_spinner=(CustomSpinner)findViewById(R.id.batch_spinner);
        course_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes school.getCourses() directly, which matches because
                // setCourse built the adapter from that same array.
                course = school.getCourses()[position];
                // Each course change rebuilds the batch spinner. That resets batch to the
                // student's stored batch, or to null.
                setBatches(course.getBatches());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        batch_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Needs course to be set already; positions match because setBatches built
                // BatchAdapter from this same batches array.
                batch = course.getBatches()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        update_btn=(AppCompatButton)findViewById(R.id.update_btn);
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                txt_name.setError(null);
                txt_father_name.setError(null);
                txt_admno.setError(null);

                txt_mobile.setError(null);
                txt_email.setError(null);
                boolean cancel = false;
                View focusView = null;

                String name = txt_name.getText().toString().trim();
                String father_name = txt_father_name.getText().toString().trim();
                String admno = txt_admno.getText().toString().trim();
                String rollno = txt_rollno.getText().toString().trim();
                String mobile = txt_mobile.getText().toString().trim();
                String email = txt_email.getText().toString().trim();

                // The checks form an else-if chain, so each tap flags only the first empty field
                // among name, father name and mobile. Admission number, roll number and email may
                // be left empty.
                if (TextUtils.isEmpty(name)) {

                    txt_name.setError("Enter Name");
                    focusView = txt_name;
                    cancel = true;
                }else if (TextUtils.isEmpty(father_name)){

                    txt_father_name.setError("Enter Father Name");
                    focusView = txt_father_name;
                    cancel = true;
                }else if (TextUtils.isEmpty(mobile)){

                    txt_mobile.setError("Enter Mobile No.");
                    focusView = txt_mobile;
                    cancel = true;
                }

                if (cancel) {
                    // Focus the first form field with an error.
                    focusView.requestFocus();
                } else if (student != null && course != null && batch != null) {

                    // Course and batch come from the spinners. Bus, stoppage and location are
                    // resent unchanged from the loaded student. Until getProfile and getSettings
                    // have both finished, which set student, course and batch, a tap sends nothing.
                    profileUpdate(name,father_name,course.getId(),batch.getId(),admno,rollno,mobile,email,
                            String.valueOf(student.getBus_id()),String.valueOf(student.getStoppage_id()),student.getLatitude(),student.getLongitude());
                }

            }
        });
        getProfile();
    }
    /**
     * Fetches the student using the stored API token as a bearer header. Both failure callbacks
     * and clearLoader are overridden with empty bodies.
     */
    private void getProfile() {

        ((AppService) ServiceLoader.createService(AppService.class)).profile("Bearer " + Util.getApiToken(this)).enqueue(new DataCallback<JsonObject>(this, true) {
            @Override
            protected void success(Response<JsonObject> response) {
                JsonObject result = response.body();

                if (Util.validateResponseStatus(result, ProfileActivity.this)) {

                    // A passing status is taken to carry a "student" object, and the form fields
                    // are filled straight from it.
                    student = Util.convert(Util.json(result.get("student").getAsJsonObject()), Student.class);
                    txt_name.setText(student.getName());
                    txt_father_name.setText(student.getFather_name());
                    txt_admno.setText(student.getAdmission_number());
                    txt_rollno.setText(student.getRoll_number());
                    txt_mobile.setText(student.getMobile_number());
                    txt_email.setText(student.getEmail());
                    // A missing or blank path shows the placeholder icon. Otherwise Glide loads
                    // the path at 100 by 100, with the same icon on error.
                    String image_path = student.getImage_path() != null ? student.getImage_path() : "";
                    if (image_path == null || image_path.trim().length() <= 0) {

                        imageView.setImageResource(R.drawable.ic_user_message);
                    } else {

                        Glide.with(ProfileActivity.this).load(image_path).error(R.drawable.ic_user_message).override(100, 100).into(imageView);
                    }
                    // This step also decides the call order: settings are fetched only after the
                    // student is set, because setCourse and setBatches read student's ids.
                    if (changeStudent) {

                        updateView(student,school);
                        changeStudent = false;
                    } else {

                        getSettings();
                    }
                }

            }

            @Override
            protected void failure(Response<JsonObject> response) {
            }

            @Override
            protected void failure(Throwable t) {
            }

            @Override
            public void clearLoader() {
            }
        });
    }

    /**
     * Loads the school together with its courses, buses and stoppages. These arrive as separate
     * arrays beside the school object and are attached to it here before the spinners are filled.
     */
    private void getSettings() {

        ((AppService) ServiceLoader.createService(AppService.class)).getSchoolSettings("Bearer " + Util.getApiToken(this)).enqueue(new DataCallback<JsonObject>(this, true) {
            @Override
            protected void success(Response<JsonObject> response) {
                JsonObject result = response.body();

                if (Util.validateResponseStatus(result, ProfileActivity.this)) {

                    school = Util.convert(Util.json(result.get("school").getAsJsonObject()), School.class);
                    school.setCourses(Util.convert(Util.json(result.get("courses").getAsJsonArray()), School.Course[].class));
                    school.setBuses(Util.convert(Util.json(result.get("buses").getAsJsonArray()), School.Bus[].class));
                    school.setStoppages(Util.convert(Util.json(result.get("stoppages").getAsJsonArray()), School.Stoppage[].class));
                    updateView(student,school);
                }
            }

            @Override
            protected void failure(Response<JsonObject> response) {
            }

            @Override
            protected void failure(Throwable t) {
            }

            @Override
            public void clearLoader() {
            }
        });
    }

    /**
     * Only the course list is drawn from the arguments. setCourse and setBatches read the student
     * field, not this parameter.
     */
    public void updateView(Student student, School school) {
        setCourse(school.getCourses());
    }

    public void setCourse(School.Course[] courses) {


        // A new adapter on each call replaces any earlier list.
        courseAdapter = new CourseAdapter(this, Arrays.asList(courses));
        course_spinner.setAdapter(courseAdapter);

        // Picks the first course whose id equals the student's course_id. For example, ids 3, 7, 9
        // with course_id 7 select position 1. With no match the position stays 0, and course keeps
        // its earlier value until the listener reports a selection.
        int position = 0;
        for (int i=0; i<courseAdapter.getCount(); i++) {

            School.Course item = courseAdapter.getItem(i);
            if (item.getId() == student.getCourse_id()) {

                course = item;
                position = i;
                break;
            }
        }
        // When the spinner reports this selection, the course listener loads that course's
        // batches.
        course_spinner.setSelection(position);
    }

    /**
     * Matches batches against the student's batch_id the same way, falling back to index 0. The
     * batch is null until one is selected, and stays null for a course without batches.
     */
    public void setBatches(School.Course.Batch[] batches) {

        batchAdapter = new BatchAdapter(this, Arrays.asList(batches));
        batch_spinner.setAdapter(batchAdapter);

        int position = 0;
        // Cleared first so a batch from the previous course never survives a course change.
        batch = null;
        for (int i=0; i<batchAdapter.getCount(); i++) {

            School.Course.Batch item = batchAdapter.getItem(i);
            if (item.getId() == student.getBatch_id()) {

                batch = item;
                position = i;
                break;
            }
        }
        batch_spinner.setSelection(position);
    }



    /**
     * Sends every form field, plus bus, stoppage and coordinates, in one call authorized by the
     * bearer token. No progress dialog is shown, and a thrown network error is ignored.
     */
    private void profileUpdate(String name,String fathername,int course_id,int batch_id, String admission_number,String roll_no,String mobileno, String email,
                              String bus_id,String stoppage_id,String latitude,String longitude) {

        ((AppService) ServiceLoader.createService(AppService.class)).profileUpdate("Bearer "+Util.getApiToken(this),name,
                fathername,course_id,batch_id,
                admission_number,roll_no,mobileno,
                email,bus_id,stoppage_id,latitude,longitude).enqueue(new DataCallback<JsonObject>(this, false) {

            @Override
            protected void failure(Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                try {
                    // an HTTP error carries the server's message in the error body
                    if (jsonObject == null && response.errorBody() != null)
                        jsonObject = Util.convert(response.errorBody().string(), JsonObject.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The toast appears only when validateResponseKey accepts the message key. If
                // reading the error body throws, the exception is printed and jsonObject keeps its
                // value.
                if(Util.validateResponseKey(jsonObject, "message"))
                Toast.makeText(ProfileActivity.this, jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void success(Response<JsonObject> response) {

                final JsonObject jsonObject = response.body();
                if (Util.validateResponseStatus(jsonObject, ProfileActivity.this)) {

                   // Stores the returned profiles before showing the message, passing false as the
                   // flag.
                   if (Util.validateResponseKey(jsonObject, "profiles")){

                        Util.updateUserAccount(ProfileActivity.this, jsonObject.get("profiles").getAsJsonArray(), false);
                   }
                   if(Util.validateResponseKey(jsonObject, "message")) {
                    Toast.makeText(ProfileActivity.this, jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                   }
                }
            }

            @Override
            protected void failure(Throwable t) {
            }
        });
    }




    public void showImagePopup() {
        // If either permission is denied, both are requested under code 1111 and the method
        // returns. The chooser opens only on a later tap, once both are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

            String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(ProfileActivity.this, PERMISSIONS, 1111);
        } else {

            // The gallery GET_CONTENT intent is the chooser's base, and the camera is added as an
            // initial intent, so both appear in one picker. Request code 1000 is checked in
            // onActivityResult.
            Intent gallery = new Intent();
            gallery.setType("image/*");
            gallery.setAction(Intent.ACTION_GET_CONTENT);
            Intent camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera writes to a new timestamped PNG in the public Pictures folder. The URI is
            // kept in a field because onActivityResult needs it when the camera returns no data.
            // It is null when the folder cannot be created.
            imageUri = getOutputMediaFileUri(1);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            Intent chooser = Intent.createChooser(gallery, "Select or take a Picture");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
            startActivityForResult(chooser, 1000);
        }
    }

    public Uri getOutputMediaFileUri(int type){
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Only type 1 yields a path; any other type returns null. The folder under the shared Pictures
     * directory is created on first use, but the file itself is not created here.
     */
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),"Passenger Photo");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("ccc", "Oops! Failed create " + "Northwind" + " directory");
                return null;
            }
        }
        // Names have one-second resolution, following the pattern IMG_yyyyMMdd_HHmmss.png, so two
        // captures within the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile;
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".png");
        }else {
            return null;
        }
        return mediaFile;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Two request codes pass through here. Code 1000 is the picker's result and leads to a
        // crop; Crop.REQUEST_CROP is the crop's result and leads to the upload.
        if (requestCode == 1000 && resultCode == RESULT_OK) {

            final boolean isCamera;
            // A camera writing to EXTRA_OUTPUT can return no intent, so a null result is taken as
            // a capture. A result without an action is taken as a gallery pick.
            if (result == null) {

                isCamera = true;
            } else {

                final String action = result.getAction();
                if (action == null) {

                    isCamera = false;
                } else {

                    // A capture action counts as the camera only on devices that report a camera
                    // feature; otherwise the result's data URI is used.
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                }
            }

            Uri selectedImageUri;
            if (isCamera) {

                selectedImageUri = imageUri;
            } else {

                selectedImageUri = result == null ? null : result.getData();
            }

            try {

                // When neither route gave a URI, the saved camera URI is tried. Any exception from
                // starting the crop is printed, and nothing further happens.
                beginCrop(selectedImageUri == null ? imageUri : selectedImageUri);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        if (requestCode == Crop.REQUEST_CROP) {

            handleCrop(resultCode, result);
        }
    }


    private void beginCrop(Uri source) {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The cropped image goes to the app's cache under a timestamped name, separate from the
        // camera file in Pictures.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "IMG_" + timeStamp + ".png"));
        Crop.of(source, destination).asSquare().start(this);
    }


    private void handleCrop(int resultCode, Intent result) {

        if (resultCode == RESULT_OK) {

            imageView.setImageURI(Crop.getOutput(result));
            // The uploaded file name is the last segment of the crop output path, sent under the
            // form field "image". For example, a path ending in /IMG_x.png sends the name
            // IMG_x.png.
            Uri uri = Crop.getOutput(result);
            File file = new File(uri.getPath());
            String path = uri.getPath();
            fileToUpload = MultipartBody.Part.createFormData("image", path.substring(path.lastIndexOf("/") + 1),
                    RequestBody.create(MediaType.parse("multipart/form-data"), file));
            uploadImage(fileToUpload);
        } else if (resultCode == Crop.RESULT_ERROR) {

            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Unlike profileUpdate, the success handler stores any returned profiles before the status
     * check, so they are saved even when validateResponseStatus rejects the response.
     */
    public void uploadImage(MultipartBody.Part fileUpload) {


        ((AppService) ServiceLoader.createService(AppService.class)).uploadImage("Bearer " + Util.getApiToken(this), fileUpload).enqueue(new DataCallback<JsonObject>(this, true) {

            @Override
            protected void failure(Response<JsonObject> response) {
                final JsonObject jsonObject = response.body();
                if (Util.validateResponseKey(jsonObject, "message"))
                    Toast.makeText(ProfileActivity.this, jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void failure(Throwable t) {
            }

            @Override
            protected void success(Response<JsonObject> response) {
                final JsonObject jsonObject = response.body();

                if (Util.validateResponseKey(jsonObject, "profiles"))
                    Util.updateUserAccount(ProfileActivity.this, jsonObject.get("profiles").getAsJsonArray(), false);

                if (Util.validateResponseStatus(jsonObject, ProfileActivity.this)) {

                    if (Util.validateResponseKey(jsonObject, "message"))
                        Toast.makeText(ProfileActivity.this, jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Passing 0 for both animations removes the transition animation when the activity pauses.
        super.onPause(); overridePendingTransition(0, 0);
    }

    /**
     * Up starts the settings screen but leaves this activity open, unlike back, which also
     * finishes it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(ProfileActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back always opens a new settings screen instead of returning to whatever launched this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ProfileActivity.this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }
}
