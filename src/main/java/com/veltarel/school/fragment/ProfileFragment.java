/*
 * Shows and edits the signed-in student's profile. Creating the view fetches the profile with the
 * stored API token and fills the text fields. It then fetches the school settings (courses, buses,
 * stoppages) and fills the course spinner, and each course selection refills the batch spinner.
 * The update button checks the required fields and posts them with the chosen course and batch
 * ids. A second path lets the user pick or take a photo, crops it square, shows it and uploads it
 * as a multipart part. The refresh listener installed on MainActivity reloads the profile and
 * reuses the school settings already held in memory.
 */
package com.veltarel.school.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.veltarel.school.R;
import com.veltarel.school.activity.MainActivity;
import com.veltarel.school.adapter.BatchAdapter;
import com.veltarel.school.adapter.BusAdapter;
import com.veltarel.school.adapter.CourseAdapter;
import com.veltarel.school.adapter.StoppageAdapter;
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

/**
 * Shared state: student and school come from the two network loads, course and batch follow the
 * spinners, and changeStudent tells a profile reload whether to skip refetching settings.
 */
public class ProfileFragment extends Fragment  {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    CircleImageView imageView;
    ImageView edit_profile_photo;
    EditTextMuliRegular txt_name,txt_admno,txt_father_name,txt_mobile,txt_email,txt_rollno;
    AppCompatButton update_btn;
    private ProgressDialog dialog;
    Student student;
    School school;

    TextView txt_school_name;


    School.Course course;
        School.Course.Batch batch;
    School.Bus bus;
    School.Stoppage stoppage;
    /**
     * Set to true only by the refresh listeners; getProfile's success clears it once it has reused
     * the cached school.
     */
    boolean changeStudent=false;


    private String mParam1;
    private String mParam2;
    CourseAdapter courseAdapter;
        BatchAdapter batchAdapter;
        BusAdapter busAdapter;
        StoppageAdapter stoppageAdapter;

    CustomSpinner course_spinner,batch_spinner;


    public ProfileFragment() {
        // Required empty public constructor
    }
    /**
     * The two strings go into the argument bundle and are read back in onCreate; a fragment built
     * with the plain constructor, as SettingsFragment does, has no arguments.
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guards the plain-constructor case, where getArguments() returns null and both params
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_profile, container, false);
        imageView=(CircleImageView)view.findViewById(R.id.profile_photo);
        edit_profile_photo=(ImageView)view.findViewById(R.id.edit_profile_photo);
         edit_profile_photo.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 showImagePopup();
             }
         });

        txt_name=(EditTextMuliRegular)view.findViewById(R.id.txt_name);
        txt_father_name=(EditTextMuliRegular)view.findViewById(R.id.txt_father_name);
        txt_admno=(EditTextMuliRegular)view.findViewById(R.id.txt_admno);
        txt_rollno=(EditTextMuliRegular)view.findViewById(R.id.txt_rollno);
        txt_mobile=(EditTextMuliRegular)view.findViewById(R.id.txt_mobileno);
        txt_email=(EditTextMuliRegular)view.findViewById(R.id.txt_email);
        course_spinner = (CustomSpinner) view.findViewById(R.id.courses_spinner);

        batch_spinner = (CustomSpinner) view.findViewById(R.id.batch_spinner);


        // The position indexes school.getCourses() directly, which lines up because setCourse
        // builds the adapter from that same array in order. The selection that setCourse applies
        // also arrives here, so every course change rebuilds the batch list.
        course_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                course = school.getCourses()[position];
                setBatches(course.getBatches());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
         batch_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
             public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Indexing course.getBatches() matches the adapter because setBatches built it
                // from that array for the current course; the user's pick replaces the batch
                // matched from the student.
                batch = course.getBatches()[position];
             }

             @Override
             public void onNothingSelected(AdapterView<?> parent) {

             }
         });

        ((MainActivity) getActivity()).setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks the next profile load as a refresh so its success reuses the loaded school
                // instead of calling getSettings.
                changeStudent = true;
                getProfile();
            }
        });


        update_btn=(AppCompatButton)view.findViewById(R.id.update_btn);
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                txt_name.setError(null);
                txt_father_name.setError(null);
                txt_admno.setError(null);
                txt_mobile.setError(null);
                txt_email.setError(null);
                // Store values at the time of the update attempt.
                String name = txt_name.getText().toString().trim();
                String father_name = txt_father_name.getText().toString().trim();
                String admno = txt_admno.getText().toString().trim();
                String rollno=txt_rollno.getText().toString().trim();
                String mobileno = txt_mobile.getText().toString().trim();
                String email=txt_email.getText().toString().trim();

                boolean cancel = false;
                View focusView = null;

                // Because of the else-if chain only the first empty field, in the order name,
                // father name, mobile, gets an error; for example name "A" with father name and
                // mobile both empty flags only father name. Admission number, roll number and
                // email may be empty.
                if (TextUtils.isEmpty(name)) {
                    txt_name.setError("Enter Name");
                    focusView = txt_name;
                    cancel = true;
                } else if (TextUtils.isEmpty(father_name)) {
                    txt_father_name.setError("Enter Father Name");
                    focusView = txt_father_name;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(mobileno)) {
                    txt_mobile.setError("Enter Mobile No.");
                    focusView = txt_mobile;
                    cancel = true;
                }
                // focusView is set in every branch that sets cancel, so it is non-null here.
                if (cancel) {
                    focusView.requestFocus();
                } else if (student != null && course != null && batch != null) {
                    // Course and batch come from the spinner selections. Bus, stoppage, latitude
                    // and longitude are sent back exactly as loaded, because this screen has no
                    // fields for them. Until the profile and settings have loaded, a tap sends
                    // nothing.
                    profileUpdate(name,father_name,course.getId(),batch.getId(),admno,rollno,mobileno,email,String.valueOf(student.getBus_id()),String.valueOf(student.getStoppage_id()),student.getLatitude(),student.getLongitude());
                }
            }
        });

        getProfile();

        return view;
    }
    /**
     * Each call builds a fresh service and sends the token as a Bearer header; the failure and
     * loader overrides are empty, so a failed load leaves the fields and state as they were.
     */
    private void getProfile() {


        AppService service = ServiceLoader.createService(AppService.class);

        service.profile("Bearer " + Util.getApiToken(getContext()))

                .enqueue(new DataCallback<JsonObject>(getContext(), true) {
                    @Override
                    protected void success(final Response<JsonObject> result) {
                        JsonObject json = result.body();

                        // An answer arriving after the fragment was detached is dropped.
                        if (isAdded() && Util.validateResponseStatus(json, getContext())) {

                            // Replaces the held student; getAsJsonObject throws if "student" is
                            // missing from the object or is not an object.
                            student = Util.convert(Util.json(json.get("student").getAsJsonObject()),Student.class);
                            //views
                            txt_name.setText(student.getName());
                            txt_father_name.setText(student.getFather_name());
                            txt_admno.setText(student.getAdmission_number());
                            txt_rollno.setText(student.getRoll_number());
                            txt_mobile.setText(student.getMobile_number());
                            txt_email.setText(student.getEmail());

                            String image_url=(student.getImage_path() != null) ? student.getImage_path() : "";
                            // image_url can no longer be null after the line above, so only its
                            // trimmed length decides; a path of spaces, like an absent one, shows
                            // the placeholder.
                            if (image_url != null && image_url.trim().length() > 0) {
                                // Glide scales the picture to 100 by 100 and falls back to the
                                // same placeholder if loading fails.
                                Glide.with(getContext()).load(image_url)
                                        .error(R.drawable.ic_user_message)
                                        .override(100, 100)
                                        .into(imageView);

                            }
                            else{
                                imageView.setImageResource(R.drawable.ic_user_message);
                            }
                            // On the refresh path the cached school is reused and the flag is
                            // reset. On the first load, or while no settings have loaded, the
                            // settings are fetched, and that callback calls updateView.
                            if (changeStudent && school != null) {
                                updateView(student, school);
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
     * Reached only from getProfile's success, after student is set, which setCourse and setBatches
     * read when matching ids.
     */
    private void getSettings() {

        AppService service = ServiceLoader.createService(AppService.class);

        service.getSchoolSettings("Bearer " + Util.getApiToken(getContext()))
                .enqueue(new DataCallback<JsonObject>(getContext(), true) {
                    @Override
                    protected void success(final Response<JsonObject> result) {
                        JsonObject json = result.body();

                        // An answer arriving after the fragment was detached is dropped.
                        if (isAdded() && Util.validateResponseStatus(json, getContext())) {

                            // The school object is parsed first, and then the sibling "courses",
                            // "buses" and "stoppages" arrays are attached to it; a missing or
                            // non-array key throws here.
                            school = Util.convert(Util.json(json.get("school").getAsJsonObject()), School.class);
                            school.setCourses(Util.convert(Util.json(json.get("courses").getAsJsonArray()), School.Course[].class));
                            school.setBuses(Util.convert(Util.json(json.get("buses").getAsJsonArray()), School.Bus[].class));
                            school.setStoppages(Util.convert(Util.json(json.get("stoppages").getAsJsonArray()), School.Stoppage[].class));

                            updateView(student, school);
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
     * Only the course spinner is rebuilt here; batches follow through the course listener once the
     * course selection lands.
     */
    public void updateView(Student student, School school) {

        setCourse(school.getCourses());


    }
     /**
      * Selects the course whose id equals the student's course_id. With course ids 4, 7, 9 and a
      * student course of 7, pos becomes 1. With no match, pos stays 0, this.course keeps its
      * earlier value, and the listener then sets it from the first entry.
      */
     public void setCourse(School.Course[] courses) {
        courseAdapter = new CourseAdapter(getContext(), Arrays.asList(courses));
        course_spinner.setAdapter(courseAdapter);

        int pos = 0;
        for (int i = 0; i < courseAdapter.getCount(); i++) {
            School.Course course = courseAdapter.getItem(i);
            if (course.getId() == student.getCourse_id()) {
                this.course = course;
                pos = i;
                break;
            }
        }

        course_spinner.setSelection(pos);
    }
    public void setBatches(School.Course.Batch[] batches) {
        batchAdapter = new BatchAdapter(getContext(), Arrays.asList(batches));
        batch_spinner.setAdapter(batchAdapter);

        // Defaults to the first batch when the student's batch id is not in this course. The batch
        // is null until one is selected, and stays null for a course without batches.
        int pos = 0;
        this.batch = null;
        // With batch ids 12 and 15 and a student batch of 15, batch is set and pos becomes 1; with
        // no match, only the spinner's own selection of entry 0 fills batch later.
        for (int i = 0; i < batchAdapter.getCount(); i++) {
            School.Course.Batch b = batchAdapter.getItem(i);
            if (b.getId() == student.getBatch_id()) {
                this.batch = b;
                pos = i;
                break;
            }
        }

        batch_spinner.setSelection(pos);
    }

    @Override
    public void onResume() {
        // Installs the listener again on every resume, replacing whatever listener MainActivity
        // held, since onStop here and in SettingsFragment clears it to null.
        super.onResume();
        ((MainActivity) getActivity()).setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh() {
                changeStudent = true;
                getProfile();
            }
        });

    }
    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).setFragmentRefreshListener(null);
    }
    /**
     * All twelve values travel as separate arguments to AppService.profileUpdate; a transport
     * failure (the Throwable handler) shows nothing.
     */
    private void profileUpdate(String name, String father_name, int course_id, int batch_id, String admno, String roll_no, String mobile_no, String email, String bus_id, String stoppage_id,String latitude,String longitude) {

        AppService service = ServiceLoader.createService(AppService.class);


        service.profileUpdate("Bearer " + Util.getApiToken(getContext()),name,father_name,course_id,batch_id,admno,roll_no,mobile_no,email,bus_id,stoppage_id,latitude,longitude)
                .enqueue(new DataCallback<JsonObject>(getContext(), false) {

                    // On an error response, the server's "message" is shown if the body (or, for
                    // an HTTP error, the error body) carries one and the fragment is still attached.
                    @Override
                    protected void failure(Response<JsonObject> response) {
                        // For an HTTP error the body is usually null, so the error body text is
                        // parsed as JSON instead; a parse exception is only printed and jsonObject
                        // keeps its earlier value.
                        JsonObject jsonObject=response.body();
                        try {
                            if (jsonObject == null && response.errorBody() != null)
                                jsonObject = Util.convert(response.errorBody().string(), JsonObject.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isAdded() && Util.validateResponseKey(jsonObject,"message")){
                            Toast.makeText(getContext(),jsonObject.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void success(final Response<JsonObject> result) {
                        JsonObject json = result.body();

                        // Valid or not, any "message" in the body is shown while the fragment is
                        // attached. Only the validation side effects inside Util differ.
                        if (Util.validateResponseStatus(json, getContext())) {
                            if (isAdded() && Util.validateResponseKey(json,"message")){
                                Toast.makeText(getContext(), json.get("message").getAsString(), Toast.LENGTH_SHORT).show();

                            }
                        }
                        else{
                            if (isAdded() && Util.validateResponseKey(json,"message")){
                                Toast.makeText(getContext(), json.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                    @Override
                    protected void failure(Throwable t) {

                    }


                });
    }

    //.----------------------- image upload ------------------------------------------------------
    private Uri imageUri;
    /**
     * Holds the part from the most recent crop; handleCrop sets it and passes it straight to
     * uploadImage.
     */
    MultipartBody.Part fileToUpload;

    /**
     * Both camera and storage must be granted before the picker opens.
     */
    public void showImagePopup() {
        int cameraPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both checks compare against DENIED, so each permission must be granted. Otherwise a
        // request goes out with code 1111 through the activity, and the picker opens only on a
        // later tap.
        if (cameraPermission != PackageManager.PERMISSION_DENIED && storagePermission != PackageManager.PERMISSION_DENIED) {
            final Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 1 is the only type getOutputMediaFile accepts. The camera writes its capture to this
            // Uri, which onActivityResult falls back on. It is null when the folder cannot be
            // created.
            imageUri = getOutputMediaFileUri(1);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            // Choose the File Location.
            final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select or take a Picture");
            // Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

            // Request code 1000 is the value onActivityResult matches to recognise the picker's
            // answer.
            startActivityForResult(chooserIntent, 1000);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
        }
    }

    /**
     * Create a file Uri for saving an image
     */
    public Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        // A null file gives a null Uri, which is then what the camera intent carries as its
        // output.
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Create a File for saving an image
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Passenger Photo");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // The folder sits under the public Pictures directory; if it is absent and cannot be
            // created, no file is returned.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("ccc", "Oops! Failed create "
                        + "Northwind" + " directory");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile;
        // The name is IMG_ with the date and time to the second, so two captures in the same
        // second get the same path.
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".png");
        } else {
            return null;
        }
        return mediaFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The source is chosen from the returned intent. No intent counts as the camera, an intent
        // without an action counts as the gallery, and an action counts as the camera only when
        // the device has one and the action is image capture. For example, a gallery pick returns
        // data with a content Uri and no action, so that Uri is cropped.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            boolean isCamera;
            if (data == null) {
                isCamera = true;
            } else {
                final String action = data.getAction();
                if (action == null) {
                    isCamera = false;
                } else {
                    final PackageManager packageManager = getContext().getPackageManager();
                    isCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                            action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }

            final Uri selectedImageUri;
            if (isCamera) {
                selectedImageUri = imageUri;
            } else {
                selectedImageUri = data == null ? null : data.getData();
            }

            try {
                // When the chosen source yields no Uri, the camera output Uri is used instead; if
                // that is null too, the exception from beginCrop is caught and only printed.
                if (selectedImageUri != null) {
                    beginCrop(selectedImageUri);
                } else {
                    beginCrop(imageUri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Checked separately from the picker branch; handleCrop sorts success, error and
        // cancellation by resultCode.
        if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }

    }

    /**
     * The crop result goes to a timestamped file in the app's cache directory, and starting the
     * crop with this fragment routes its result back to this fragment's onActivityResult.
     */
    private void beginCrop(Uri source) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        Uri destination = Uri.fromFile(new File(getContext().getCacheDir(),
                "IMG_" + timeStamp + ".png"));
        Crop.of(source, destination).asSquare().start(getContext(), this);
    }

    /**
     * On success the cropped file is shown and uploaded; cancellation, which is neither OK nor
     * RESULT_ERROR, does nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            imageView.setImageURI(Crop.getOutput(result));
            Uri imageUri = Crop.getOutput(result);
            File  file = new File(imageUri.getPath());

            String path = imageUri.getPath();
            // The upload filename is the last path segment, so a crop output at cache/IMG_x.png is
            // sent as IMG_x.png under the form field "image".
            String filename = path.substring(path.lastIndexOf("/")+1);

// Create a multipart request body out of the files

            fileToUpload = MultipartBody.Part.createFormData("image", filename, RequestBody.create(MediaType.parse("multipart/form-data"), file));


            uploadImage(fileToUpload);

        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each upload builds a fresh service and sends the part with the Bearer token; both failure
     * handlers are empty, so only a validated success with a "message" gives feedback.
     */
    public void uploadImage(MultipartBody.Part image) {
        AppService service = ServiceLoader.createService(AppService.class);

        service.uploadImage("Bearer "+Util.getApiToken(getContext()),image)
                .enqueue(new DataCallback<JsonObject>(getContext(),true,false) {


                    @Override
                    protected void failure(Response<JsonObject> response) {
                    }

                    @Override
                    protected void success(final Response<JsonObject> result) {
                        JsonObject json= result.body();

                        // A message is shown only when the response status validates and the
                        // fragment is still attached.
                        if (isAdded() && Util.validateResponseStatus(json, getContext())){

                           if (Util.validateResponseKey(json,"message")){
                               Toast.makeText(getContext(),json.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                           }
                }
            }

                    @Override
                    protected void failure(Throwable t) {
                    }
        });

    }
}
