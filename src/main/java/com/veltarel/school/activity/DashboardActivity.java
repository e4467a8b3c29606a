/*
 * Shows the home screen for the chosen profile: the assigned bus on a map, bus and driver details,
 * and the latest message. onCreate wires the two tap areas and asks for the map asynchronously.
 * onResume, and a profile change after the first successful load, call getDashboard, which stores
 * the server reply in the shared dashboard field and then calls updateView. updateView places the
 * bus marker only if onMapReady has already set gMap, and onMapReady does not redraw, so a reply
 * that arrives before the map shows text but no marker until the next fetch. The location methods
 * keep the latest GPS fix in myLocation and persist it under "mylocation".
 */
package com.veltarel.school.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Dashboard;
import com.veltarel.school.model.Profile;
import com.veltarel.school.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class DashboardActivity extends BaseActivity implements LocationListener, OnMapReadyCallback {

    LinearLayout linearBusChooser;
    LinearLayout linearDriverCall;


    LocationManager locationManager;

    Location myLocation;

    TextView txt_bus_name;
    TextView txt_bus_plate_no;
    TextView txt_driver_name;
    TextView txt_driver_mobile_no;
    TextView txt_message;
    TextView txt_message_date;

    GoogleMap gMap;
    Marker busMarker;

    Dashboard dashboard;

    /**
     * Set to false on the first successful dashboard reply. Until then profile selections are
     * ignored, because onResume has already started a fetch.
     */
    boolean firstLoad = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        linearBusChooser = (LinearLayout) findViewById(R.id.linearBusChooser);
        linearBusChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, TransportChooserActivity.class);
                // The extra set to 1 marks a chooser opened by the user's tap. The automatic
                // opening in getDashboard sends no extra.
                intent.putExtra("bySelfClick",1);
                startActivity(intent);
            }
        });
        linearDriverCall = (LinearLayout) findViewById(R.id.linearDriverCall);
        linearDriverCall.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void onClick(View v) {
                // Dials only when a non-blank driver number is known; otherwise a toast is shown.
                // Without the CALL_PHONE permission it is asked for, and a later tap dials.
                if(dashboard !=null
                        && dashboard.getBus()!=null
                        && dashboard.getBus().getDriver_mobile()!=null
                        && dashboard.getBus().getDriver_mobile().trim().length()>0) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + dashboard.getBus().getDriver_mobile()));
                    if (ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1112 identifies this permission request in the result
                        // callback.
                        ActivityCompat.requestPermissions(DashboardActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1112);
                    } else {
                        startActivity(callIntent);
                    }
                }
                else{
                    Toast.makeText(DashboardActivity.this,"Your call could not completed yet",Toast.LENGTH_LONG).show();
                }
            }
        });



        txt_bus_name = (TextView) findViewById(R.id.txt_bus_name);
        txt_bus_plate_no = (TextView) findViewById(R.id.txt_bus_plate_no);
        txt_driver_name = (TextView) findViewById(R.id.txt_driver_name);
        txt_driver_mobile_no = (TextView) findViewById(R.id.txt_driver_mobile_no);
        txt_message_date = (TextView) findViewById(R.id.txt_message_date);
        txt_message = (TextView) findViewById(R.id.txt_message);




        SupportMapFragment supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later through onMapReady. gMap stays null until then, and
        // updateView checks for that.
        supportMapFragment.getMapAsync(this);

    }

    @Override
    int getNavigationMenuItemId() {
        return  R.id.menu_home;
    }

    @Override
    void onItemSelected(Profile profile) {
        // Before the first successful load this does nothing, so a selection made during startup
        // does not add a second request to the one from onResume.
        if(firstLoad==false) {
            getDashboard();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getDashboard();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // With scroll gestures disabled, the camera moves only through updateView.
        gMap.getUiSettings().setScrollGesturesEnabled(false);
        String mapType = Util.getMapType(this);
        // The stored type is compared with "grayscale" and "satelite", spelled as written. Any
        // other value keeps the default map.
        if(mapType.equals("grayscale")){
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_json);
            gMap.setMapStyle(mapStyleOptions);
        }
        else if(mapType.equals("satelite")){
            gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    /**
     * Looks up the drawable by name in this app's package and renders it at its intrinsic size
     * into an ARGB_8888 bitmap. The bitmap is then scaled to width by height without filtering, so
     * ("bus_yellow", 40, 80) gives a 40 by 80 pixel icon whatever the drawable's own size.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(String iconName, int width,int height) {
        int resourceId =  getResources().getIdentifier(iconName, "drawable", getPackageName());
        Drawable drawable = getResources().getDrawable(resourceId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // Without these bounds the drawable would not fill the bitmap when drawn.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        bitmap = Bitmap.createScaledBitmap(bitmap,width,height,false);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void getDashboard(){
        AppService service = ServiceLoader.createService(AppService.class);
        // The stored API token is sent with a "Bearer " prefix as the authorization value.
        String token = "Bearer "+Util.getApiToken(this);
        Call<JsonObject> call = service.dashboard(token);
        call.enqueue(new DataCallback<JsonObject>(this,true,false) {
            @Override
            protected void success(Response<JsonObject> response) {
                firstLoad = false;
                JsonObject result = response.body();
                // The body is turned into a JSON string and parsed into a Dashboard, replacing the
                // previous value.
                dashboard = Util.convert(Util.json(result),Dashboard.class);
                // A device id of 0 opens the chooser without the bySelfClick extra. updateView
                // still runs with the data just received, with or without a bus section.
                if(dashboard.getBus() != null && dashboard.getBus().getDevice_id() == 0){
                    Intent intent = new Intent(DashboardActivity.this, TransportChooserActivity.class);
                    startActivity(intent);
                }
                updateView();
            }

            // Failures are ignored, so dashboard and the screen keep whatever the last successful
            // reply set.
            @Override
            protected void failure(Throwable t) {

            }

            @Override
            protected void failure(Response<JsonObject> response) {

            }
        });
    }

    /**
     * This expects dashboard to be non-null; in this class it is only called right after a
     * successful reply. A missing message or bus section leaves the earlier text on screen.
     */
    public void updateView(){
        if(dashboard.getMessage()!=null) {
            // The created_at value is read as a 24-hour timestamp and shown with an abbreviated
            // month name and a 12-hour clock with an AM/PM marker.
            txt_message_date.setText(Util.formatDate(dashboard.getMessage().getCreated_at(), "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy hh:mm:ss a"));
            txt_message.setText(dashboard.getMessage().getBody());

        }
        if(dashboard.getBus()!=null){
            if(gMap!=null){
                // The marker and its icon are created once and only moved on later replies.
                if(busMarker == null){
                    busMarker = gMap.addMarker(new MarkerOptions().position(new LatLng(dashboard.getBus().getLatitude(),dashboard.getBus().getLongitude())).flat(true));
                    busMarker.setIcon(getMarkerIconFromDrawable("bus_yellow",40,80));

                }
                busMarker.setPosition(new LatLng(dashboard.getBus().getLatitude(),dashboard.getBus().getLongitude()));
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(busMarker.getPosition());
                LatLngBounds bounds = builder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // The bounds hold a single point and are padded by 30 percent of the screen width,
                // for example 324 pixels on a 1080-pixel-wide screen. The next call re-centres on
                // the bus at zoom 15, so that view is the one shown.
                gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (width * 0.3)));
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dashboard.getBus().getLatitude(), dashboard.getBus().getLongitude()), 15));

            }
            // The bus and driver text is set even when the map is not ready yet.
            txt_bus_name.setText(dashboard.getBus().getBus_name());
            txt_bus_plate_no.setText(dashboard.getBus().getPlate());
            txt_driver_name.setText(dashboard.getBus().getDriver_name());
            txt_driver_mobile_no.setText(dashboard.getBus().getDriver_mobile());
        }
    }


    @SuppressLint("MissingPermission")
    public void getMyLocation(){
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showSettingsAlert();
        }
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1,
                    1, this);
            Log.d("GPS Enabled", "GPS Enabled");
            if (locationManager != null) {
                myLocation = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Util.writeObject(this,"mylocation",myLocation);
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the previous one in memory and in storage under the same key.
        myLocation = location;
        Util.writeObject(this,"mylocation",myLocation);

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialog.setTitle("Gps Settings");
        alertDialog.setMessage("Enable Location Provider! Go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location-source settings. The app does not wait for a result.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
