/*
 * Lets a user pick a school bus and then a stoppage, or their current GPS location in place of a
 * stoppage, and sends the choice with the stored student profile to the server. onResume calls
 * getTransport, which loads the school with its buses and stoppages and fills both lists on a
 * two-page ViewPager. A bus tap stores the bus and turns to page 1. A stoppage tap or the location
 * option then calls profileUpdate, whose valid response opens DashboardActivity and finishes this
 * screen. The bus, school and myLocation fields carry state between these handlers, and
 * onBackPressed moves from page 1 back to page 0.
 */
package com.veltarel.school.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.adapter.BusAdapter;
import com.veltarel.school.adapter.StoppageAdapter;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.fonts.TextViewMuliRegular;
import com.veltarel.school.model.Profile;
import com.veltarel.school.model.School;
import com.veltarel.school.util.Util;
import com.google.gson.JsonObject;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class TransportChooserActivity extends AppCompatActivity implements LocationListener {
    public StoppageAdapter stoppageAdapter;
    public BusAdapter busAdapter;
    public ListView busList;
    /**
     * Stoppage taken from the stoppage list, kept only so its id can be sent in the update.
     */
    School.Stoppage stoppage;
    LinearLayout linearMyLocation;
    /**
     * Filled by getTransport. Its buses and stoppages arrays are in the same order as the rows of
     * the two lists, so list positions index them directly.
     */
    School school;
    /**
     * Bus picked on page 0, null until a bus row is tapped.
     */
    School.Bus bus;
    private ViewPagerAdapter adapter;
    TextViewMuliRegular toolbarText;
    private ViewPager viewPager;
    public ListView stoppageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport_chooser);
        // The location option, used in place of picking a stoppage from the list.
        linearMyLocation = findViewById(R.id.linearMyLocation);
        linearMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no bus picked yet (the page swiped to, or the screen recreated), the bus
                // page is shown again.
                if (bus == null) {
                    onBackPressed();
                    return;
                }
                // Refreshes myLocation from the last known GPS fix. If GPS is off and no fix has
                // come through onLocationChanged, myLocation stays null and the tap does nothing
                // more.
                getMyLocation();
                if(myLocation!=null){
                    // Stores the fix and sets use_mylocation to 1. The stoppage tap sets it back
                    // to 0, so the stored flag tells which kind of choice was sent last.
                    Util.writeObject(TransportChooserActivity.this,"mylocation",myLocation);
                    Util.writeInteger(TransportChooserActivity.this,"use_mylocation",1);
                    // Coordinates go to the server as decimal strings made by String.valueOf.
                    String latitude=String.valueOf(myLocation.getLatitude());
                    String longitude=String.valueOf(myLocation.getLongitude());
                    // The saved student profile is looked up by the API token. Its fields are
                    // resent unchanged beside the new bus and location, keeping the profile's
                    // current stoppage id.
                    Profile profile = Util.getStudentObject(TransportChooserActivity.this, Util.getApiToken(TransportChooserActivity.this));
                    // Sends the bus picked on page 0. The bus field is set only by a tap in the
                    // bus list, and the tap is handled above while it is null.
                    profileUpdate(profile.getName(), profile.getFather_name(), profile.getCourse_id(), profile.getBatch_id(),
                            profile.getAdmission_no(), profile.getRoll_no(), profile.getMobile_number(), profile.getEmail(), String.valueOf(bus.getId()),String.valueOf(profile.getStoppage_id()),latitude,longitude);
                }
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewPagerVertical);
        busList = (ListView) findViewById(R.id.bus_list);
        busList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the buses array directly, since busAdapter was built from
                // Arrays.asList of that same array.
                bus = school.getBuses()[i];
                toolbarText.setText("Select Stoppage");
                // Page 1 holds the stoppage list, and onBackPressed returns from it to page 0.
                viewPager.setCurrentItem(1);
            }
        });
        toolbarText = findViewById(R.id.txt_name);
        toolbarText.setText("Select Bus");
        stoppageList = (ListView) findViewById(R.id.stoppage_list);
        stoppageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // As for the location option, the bus page is shown again while no bus is picked.
                if (bus == null) {
                    onBackPressed();
                    return;
                }
                // Marks that a stoppage, not the device location, was chosen.
                Util.writeInteger(TransportChooserActivity.this, "use_mylocation", 0);
                Profile profile = Util.getStudentObject(TransportChooserActivity.this, Util.getApiToken(TransportChooserActivity.this));
                stoppage = school.getStoppages()[i];
                // Sends the new bus and stoppage ids together with the latitude and longitude
                // already stored in the profile.
                profileUpdate(profile.getName(), profile.getFather_name(), profile.getCourse_id(), profile.getBatch_id(),
                        profile.getAdmission_no(), profile.getRoll_no(), profile.getMobile_number(), profile.getEmail(), String.valueOf(bus.getId()),String.valueOf(stoppage.getId()),profile.getLatitude(),profile.getLongitude());


            }
        });
        setTitle("Select Bus");
        // The adapter only hands back layouts already in the activity's view tree, so both lists
        // exist before any paging.
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the lists are rebuilt from a fresh server response every time
        // the screen comes back to the foreground.
        getTransport();
    }

    public void getTransport() {

        AppService service = ServiceLoader.createService(AppService.class);
        Call<JsonObject> call = service.getSchoolSettings("Bearer " + Util.getApiToken(TransportChooserActivity.this));
        call.enqueue(new DataCallback<JsonObject>(this,true,false) {
            @Override
            protected void success(Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (Util.validateResponseStatus(jsonObject, TransportChooserActivity.this)) {
                    // The response carries the school object and, at the top level beside it, the
                    // buses and stoppages arrays. These arrays are attached to the school before
                    // the adapters are built from them.
                    JsonObject json = jsonObject.get("school").getAsJsonObject();
                    school = Util.convert(Util.json(json), School.class);
                    school.setBuses(Util.convert(Util.json(jsonObject.get("buses").getAsJsonArray()), School.Bus[].class));
                    school.setStoppages(Util.convert(Util.json(jsonObject.get("stoppages").getAsJsonArray()), School.Stoppage[].class));
                    // Passing isChooser as true makes each adapter use its list-row layout instead
                    // of the spinner layout.
                    stoppageAdapter = new StoppageAdapter(TransportChooserActivity.this, Arrays.asList(school.getStoppages()),true);
                    stoppageList.setAdapter(stoppageAdapter);
                    busAdapter = new BusAdapter(TransportChooserActivity.this, Arrays.asList(school.getBuses()),true);
                    busList.setAdapter(busAdapter);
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

    /**
     * Posts every profile field plus the chosen bus, stoppage and coordinates. A valid response
     * opens the dashboard and finishes this activity. A failed response that has a "message" key
     * shows that message as a short toast.
     */
    private void profileUpdate(String name, String father_name, int course_id, int batch_id, String admission_no, String roll_no, String mobileNumber, String email, String bus_id,String stoppage_id,String latitude,String longitude) {
        AppService service = ServiceLoader.createService(AppService.class);

        Call<JsonObject> call = service.profileUpdate("Bearer " + Util.getApiToken(TransportChooserActivity.this), name, father_name, course_id, batch_id, admission_no, roll_no, mobileNumber, email, bus_id,stoppage_id,latitude,longitude);
        call.enqueue(new DataCallback<JsonObject>(this, false) {
            @Override
            protected void success(Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (Util.validateResponseStatus(jsonObject, TransportChooserActivity.this)) {
                    Intent intent = new Intent(TransportChooserActivity.this, DashboardActivity.class);
                    startActivity(intent);
                    // finish removes this screen, so pressing back on the dashboard does not come
                    // back here.
                    finish();

                }

            }

            @Override
            protected void failure(Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (Util.validateResponseKey(jsonObject, "message")) {
                    Toast.makeText(TransportChooserActivity.this, jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            protected void failure(Throwable t) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // On the stoppage page, back returns to the bus page and restores its title instead of
        // leaving the screen.
        if (viewPager.getCurrentItem() == 1) {
            toolbarText.setText("Select Bus");
            viewPager.setCurrentItem(0);


        } else {
            // On the bus page, leaving goes to the dashboard only when the launching intent set
            // bySelfClick to 1. With any other value, or with no extra, back does nothing, since
            // super.onBackPressed is not called.
            int bySelfClick = getIntent().getIntExtra("bySelfClick", 0);
            if (bySelfClick == 1) {
                startActivity(new Intent(this, DashboardActivity.class));
                finish();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero resources turn off the enter and exit animations for the next activity switch.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getMyLocation registers this activity for GPS updates; they end with the screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }
    /**
     * Latest GPS fix, set by getMyLocation or onLocationChanged, and null until either of them
     * yields one.
     */
    Location myLocation;

    /**
     * Registers this activity for GPS updates (at least 1 ms and 1 m apart) until onDestroy, and
     * reads the last known fix. Later fixes arrive through onLocationChanged. The permission lint check is
     * suppressed, so location permission must already be granted before this runs.
     */
    @SuppressLint("MissingPermission")
    public void getMyLocation(){
// Get the location manager
        LocationManager  locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        // With GPS off, nothing is registered and myLocation keeps its earlier value.
        if(locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1, 1, this);
            Log.d("GPS Enabled", "GPS Enabled");
            if (locationManager != null) {
                myLocation = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // getLastKnownLocation can return null when the provider has no fix yet, and that
                // value is stored as it is.
                Util.writeObject(this,"mylocation",myLocation);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each new fix replaces the stored one, so a later tap on the location option can succeed
        // even when the first tap found no fix.
        myLocation= location;
        Util.writeObject(this,"mylocation",myLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Pages are not inflated. Each position returns a layout already in the activity's view: page
     * 0 the bus list and page 1 the stoppage list. isViewFromObject compares by identity because
     * that view is itself the page key.
     */
    class ViewPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // getCount limits positions to 0 and 1, so the pager does not reach this zero default.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.layout_bus;
                    break;

                case 1:
                    resId = R.id.layout_stoppage;
                    break;

            }
            return findViewById(resId);

        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
