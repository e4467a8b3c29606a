/*
 * Shows a school bus on a Google map by polling a tracking endpoint and placing bus and school
 * markers. Polling starts only once the map has loaded, the map view is laid out and no timer
 * exists; startTimer is called from each of those callbacks and from onResume, so whichever comes
 * last starts it. Each tick fetches bus and school on the main thread and plots markers on the
 * first reply. Later replies move the marker, either restoring the saved camera view or, in follow
 * mode, gliding it with a trail. onPause and onDestroy cancel polling, and onItemSelected restarts
 * it with a view reset.
 */
package com.veltarel.school.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Bus;
import com.veltarel.school.model.Profile;
import com.veltarel.school.model.School;
import com.veltarel.school.util.Util;
import com.google.android.gms.maps.CameraUpdate;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;

/**
 * Acts as its own map-ready, click and global-layout listener, so all three entry points share the
 * fields below directly.
 */
public class TrackingActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    RelativeLayout map_container;
    ImageView image_traffic;
    ImageView image_bus_focus;

    LinearLayout layoutDriverCall;

    GoogleMap gMap;
    TextView txt_bus_name, txt_bus_speed, txt_detail;
    SupportMapFragment mapFragment;

    /**
     * Created by plotMarkers on the first successful reply; later replies and the focus button
     * read it, so it stays null until then.
     */
    Marker busMarker;
    /**
     * Last bounds-fitting camera update. It is returned to on each non-follow poll and when follow
     * mode is turned off, and is rebuilt only by plotMarkers, plotMarkerStatic or a student
     * change.
     */
    CameraUpdate cu ;
    /**
     * Trail of the bus: starts at its first position, grows one point per animation frame in
     * follow mode and is emptied on a student change.
     */
    Polyline line;
    View mapView;
    Bus bus;
    Marker schoolMarker,myLocationMarker;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the Timer
     * thread touch views and the map there.
     */
    final Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;
    /**
     * Shared and never cleared, so each bounds it builds also covers every point included before,
     * such as earlier bus positions.
     */
    final LatLngBounds.Builder builder = new LatLngBounds.Builder();
    /**
     * Shared by createThePolyLine, which appends a start point to it on each call.
     */
    PolylineOptions options = new PolylineOptions().width(5).color(Color.BLUE).geodesic(true);

    /**
     * True while the bus-focus button is selected; polls then glide the marker instead of
     * restoring cu, and a running glide stops once it turns false.
     */
    boolean focusOnBus = false;
    /**
     * Stays true until the first successful reply plots the markers; onItemSelected does nothing
     * until then.
     */
    boolean firstLoad = true;
    /**
     * Set by onItemSelected and cleared by the next successful reply after it resets the view;
     * while true, a running glide stops.
     */
    boolean changeStudent = false;
    /**
     * Set from onMapLoaded, not from onMapReady, so polling waits until the map has finished
     * rendering.
     */
    boolean onMapReady = false;
    /**
     * The layout listener is never removed, so each later layout pass sets this again and calls
     * startTimer, which returns early while a timer exists.
     */
    boolean layoutReady = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking);

        layoutDriverCall = (LinearLayout) findViewById(R.id.layoutDriverCall);
        layoutDriverCall.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials directly. Without the CALL_PHONE permission it is asked for,
                // and a later tap dials.
                if (bus != null && bus.getDriver_mobile() != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + bus.getDriver_mobile()));
                    if (ContextCompat.checkSelfPermission(TrackingActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(TrackingActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1112);
                    } else {
                        startActivity(intent);
                    }
                } else {
                    // Shown when no reply has set bus yet or the bus carries no driver number.
                    Toast.makeText(TrackingActivity.this, "Your call could not completed yet", Toast.LENGTH_LONG).show();
                }
            }
        });

        txt_bus_speed = (TextView) findViewById(R.id.txt_bus_speed);
        txt_bus_name = (TextView) findViewById(R.id.txt_bus_name);

        image_traffic = (ImageView) findViewById(R.id.image_traffic);
        image_traffic.setOnClickListener(this);
        image_bus_focus = (ImageView) findViewById(R.id.image_bus_focus);

        image_bus_focus.setOnClickListener(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later; polling still waits for the onMapLoaded callback
        // registered there.
        mapFragment.getMapAsync(this);

        mapView = mapFragment.getView();

        // Registered on the map fragment's view so layoutReady is set once the map has a size,
        // which the bounds camera updates need.
        if (mapView.getViewTreeObserver() != null && mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

    }

    @Override
    void onItemSelected(Profile profile) {
        // Ignored before the first plot because the student-change branch moves busMarker and
        // schoolMarker, which plotMarkers creates. Cancel then start puts the next poll about 1
        // second away instead of waiting out the 10-second period.
        if (gMap != null && !firstLoad) {
            changeStudent = true;
            stoptimertask();
            startTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling stopped in onPause starts again once the map and layout are ready.
        startTimer();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the first map instance is kept and styled; a repeated callback changes nothing.
        if (gMap == null) {
            gMap = googleMap;
            String mapType = Util.getMapType(this);

            // Any value from Util.getMapType other than these two leaves the default map type.
            if (mapType.equals("grayscale")) {

                MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_json);
                gMap.setMapStyle(style);

            } else if (mapType.equals("satelite")) {
                gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }


            gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    onMapReady = true;
                    startTimer();
                }
            });
        }
    }

    @Override
    public void onGlobalLayout() {
        layoutReady = true;
        startTimer();
    }

    public void startTimer() {
        // The first tick comes after 1 second, then every 10 seconds, which matches the 10-second
        // glide in animateMarker.
        if (onMapReady && layoutReady && timer == null) {
            timer = new Timer();
            initializeTimerTask();
            timer.schedule(timerTask, 1000, 10000);
        }
    }

    public void stoptimertask() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled and startTimer
            // builds a fresh one.
            timer.cancel();
            timer = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // onResume restarts polling.
        stoptimertask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stoptimertask();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_traffic:
                // The button's selected state is flipped on every tap, while the traffic layer is
                // flipped from the map's own state when the map exists.
                v.setSelected(!v.isSelected());
                if (gMap != null) {
                    gMap.setTrafficEnabled(!gMap.isTrafficEnabled());
                }
                break;
            case R.id.image_bus_focus:
                // Selected means follow mode is on. Turning it off animates back to the saved
                // bounds view cu; turning it on zooms to level 15 on the bus marker if one exists.
                if (v.isSelected()) {
                    focusOnBus = false;
                    if (gMap != null && cu != null) {
                        gMap.animateCamera(cu);
                    }
                } else {
                    if (gMap != null) {
                        if (busMarker != null) {
                            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(busMarker.getPosition(), 15));
                        }
                    }

                    focusOnBus = true;
                }
                // After either branch the selected state mirrors focusOnBus.
                v.setSelected(focusOnBus);
                break;
        }
    }

    public void initializeTimerTask() {

        // The TimerTask runs on the Timer's background thread and only posts to handler, so the
        // request and every map and view update start from the main thread.
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Log.i("info>>>>>", "challl");
                        AppService service = ServiceLoader.createService(AppService.class);
                        // The stored API token is sent as a Bearer authorization value with every
                        // poll.
                        service.track("Bearer " + Util.getApiToken(getApplicationContext()))
                                .enqueue(new DataCallback<JsonObject>(getApplicationContext(), true, false) {
                                    @Override
                                    protected void success(Response<JsonObject> response) {

                                        JsonObject object = response.body();
                                        Log.i("info>>>>>", "success");
                                        if (Util.validateResponseStatus(object, getApplicationContext())) {


                                            // Replaces the shared bus field, which the call button
                                            // then reads for the driver's number.
                                            bus = Util.convert(Util.json(object.get("bus").getAsJsonObject()), Bus.class);
                                            School school = Util.convert(Util.json(object.get("school").getAsJsonObject()), School.class);

                                            txt_bus_speed.setText(String.valueOf(bus.getSpeed()));
                                            txt_bus_name.setText(String.valueOf(bus.getBus_name()));


                                            // Three cases: the first reply plots markers and sets
                                            // cu; after a student change the marker jumps and the
                                            // view is reset; otherwise the marker glides in follow
                                            // mode, or jumps while the camera returns to cu.
                                            if (firstLoad) {
                                                Log.i("info>>>>>", "firstload");

                                                plotMarkers(school, bus);
                                                firstLoad = false;
                                            } else {
                                                if (changeStudent) {
                                                    LatLng latLng = new LatLng(bus.getLatitude(), bus.getLongitude());
                                                    busMarker.setPosition(latLng);
                                                    // Emptying the trail makes it start afresh from the
                                                    // next animation frame.
                                                    line.setPoints(new ArrayList<LatLng>());
                                                    if (!focusOnBus) {
                                                        // The shared builder still holds older points, so
                                                        // these bounds cover them too; cu is replaced with
                                                        // the result at 150 px padding.
                                                        builder.include(busMarker.getPosition());
                                                        builder.include(schoolMarker.getPosition());
                                                        if (myLocationMarker != null) {
                                                            builder.include(myLocationMarker.getPosition());
                                                        }
                                                        LatLngBounds bounds = builder.build();
                                                        cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                                                        gMap.moveCamera(cu);
                                                    } else {
                                                        // In follow mode the camera centres on the bus and
                                                        // keeps its current zoom.
                                                        gMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                                    }
                                                    changeStudent = false;
                                                } else {
                                                    if (focusOnBus) {
                                                        Log.i("info>>>>>", "focusonbus");
                                                        animateMarker(busMarker, bus);
                                                    } else {
                                                        Log.i("info>>>>>", "update bus" + bus.getLatitude() + bus.getLongitude());
                                                        // Outside follow mode the marker jumps without
                                                        // adding a trail point, and the camera returns to
                                                        // the saved cu, which is not refitted to the new
                                                        // position.
                                                        busMarker.setPosition(new LatLng(bus.getLatitude(), bus.getLongitude()));
                                                        Log.i("info>>>>>", "update bus" + bus.getLatitude() + bus.getLongitude());
                                                        gMap.moveCamera(cu);
                                                    }
                                                }
                                            }

                                        } else {
                                            // On a failed status the reply's message, when
                                            // present, is shown as a toast.
                                            if (Util.validateResponseKey(object, "message")) {
                                                Toast.makeText(getApplicationContext(), object.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                    @Override
                                    protected void failure(Throwable throwable) {

                                    }

                                    @Override
                                    protected void failure(Response<JsonObject> response) {
                                    }
                                });
                    }
                });
            }
        };

    }
    public void plotMarkers (School school ,Bus bus) {
        if (gMap != null) {

            // Markers are added only here, once; later polls move busMarker rather than adding
            // markers.
            busMarker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(bus.getLatitude(), bus.getLongitude())));
            busMarker.setIcon(getMarkerIconFromDrawable("bus_yellow",40,60));
            builder.include(busMarker.getPosition());

            schoolMarker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(school.getLat(), school.getLng())));

            schoolMarker.setIcon(getMarkerIconFromDrawable("school_marker",80,80));
            builder.include(schoolMarker.getPosition());

            // The trail starts at the bus's first position.
            line = createThePolyLine(busMarker);

            LatLngBounds bounds = builder.build();

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            int padding = (int) (width * 0.1); // offset from edges of the map 10% of screen

            try{
                // newLatLngBounds with padding alone throws when the map has no size yet. The
                // fallback supplies the screen size with padding of 10% of the width, for example
                // 108 px on a 1080 px wide screen.
                cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                gMap.moveCamera(cu);
            }catch (Exception e){
                cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                gMap.moveCamera(cu);
            }
            Log.i("info>>>>","camera");
        }
    }
    /**
     * The parameters shadow the busMarker and bus fields, and the local handler below shadows the
     * field one; the frame runnable uses these captured values.
     */
    public void animateMarker( final  Marker  busMarker, final Bus bus) {
        final LatLng toPosition = new LatLng(bus.getLatitude(), bus.getLongitude());
        final LatLng startPosition = busMarker.getPosition();

        // With an unchanged position (exact equality) the method skips the glide, so no trail
        // point is added and the camera stays put.
        if (busMarker.getPosition().latitude == toPosition.latitude && busMarker.getPosition().longitude == toPosition.longitude) {
            return;
        }

        // The camera pans straight to the target while the marker glides there.
        gMap.animateCamera(CameraUpdateFactory.newLatLng(toPosition));

        final Handler handler = new Handler();

        // uptimeMillis is not affected by wall-clock changes, so elapsed time only moves forward.
        final long start = SystemClock.uptimeMillis();

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        // 10000 ms matches the polling period, so a glide ends about when the next reply arrives.
        final float durationInMs = 10000;
        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);
                // Worked case: at 5000 ms elapsed t is 0.5 and the accelerate-decelerate curve
                // gives v = 0.5, so the marker sits halfway between start and target; near t = 0
                // and t = 1 it moves slowly.
                double lat = (toPosition.latitude - startPosition.latitude) * v + startPosition.latitude;
                double lng = (toPosition.longitude - startPosition.longitude) * v + startPosition.longitude;

                // Centre anchoring makes the rotated icon turn about its middle.
                busMarker.setAnchor(0.5f, 0.5f);
                // Bearing runs from the marker's position before this frame's move to the target,
                // so the icon faces the remaining way.
                busMarker.setRotation((float) getBearing(busMarker.getPosition(), toPosition));
                busMarker.setPosition(new LatLng(lat, lng));
                // Each frame appends its interpolated position to the trail.
                updatePolyLine(new LatLng(lat, lng));

                // 16 ms per frame is about 60 frames per second, roughly 625 frames over 10
                // seconds. Leaving follow mode or changing the student ends the glide.
                if (t < 1.0 && focusOnBus && !changeStudent) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Initial great-circle bearing from begin to end, in degrees clockwise from north, shifted
     * from atan2's -180 to 180 range into 0 to 360. Example: from (0, 0) to (0, 1), y = sin(1°)
     * and x = 0, giving 90; to (0, -1) it gives -90, returned as 270.
     */
    public static double getBearing(LatLng begin, LatLng end) {
        double lat1 = degreeToRadians(begin.latitude);
        double lon1 = degreeToRadians(begin.longitude);

        double lat2 = degreeToRadians(end.latitude);
        double lon2 = degreeToRadians(end.longitude);

        double dLon = lon2 - lon1;

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = radiansToDegree(brng);
        if (brng >= 0.0) {
            return brng;
        }

        return brng + 360.0;
    }

    /**
     * Example: 180 degrees becomes PI.
     */
    private static double degreeToRadians(double latLong) {
        return (Math.PI * latLong / 180.0);
    }

    private static double radiansToDegree(double latLong) {
        return (latLong * 180.0 / Math.PI);
    }

    /**
     * Every call appends to the same shared options, so the new polyline includes any start points
     * added earlier.
     */
    private Polyline createThePolyLine(Marker source) {
        options.add(source.getPosition());
        Polyline polyline = gMap.addPolyline(options);
        return polyline;
    }

    private void updatePolyLine(LatLng point) {
        // Reads the current points, appends one and writes the whole list back, so each update
        // costs more as the trail grows.
        List<LatLng> points = line.getPoints();
        points.add(point);
        line.setPoints(points);
    }

    private BitmapDescriptor getMarkerIconFromDrawable(String icon, int width, int height) {
        // The drawable is looked up by name at runtime, so the icon string must match a drawable
        // resource name.
        int rId = getResources().getIdentifier(icon, "drawable", getPackageName());

        Drawable vectorDrawable = getResources().getDrawable(rId);
        Canvas canvas = new Canvas();
        // Bitmap.createBitmap needs a positive intrinsic size; the drawable is rendered at that
        // size, then scaled to the requested size, for example 40 x 60 for the bus icon.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        vectorDrawable.draw(canvas);
        // false turns off bilinear filtering while scaling.
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, false));

    }

    public void showNICSnackbar(View view) {
        // Long red snackbar with white text, attached to the given view.
        Snackbar snackbar = Snackbar.make(view, "No Internet Connection", Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundResource(R.color.material_red_700);
        // Reaches into the snackbar's own text view through the support library's snackbar_text id
        // to recolour it.
        TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.colorWhite));
        snackbar.show();

    }
    /**
     * Plots bus, school and a third location marker at fixed coordinates, and clears firstLoad so
     * later polls update rather than re-plot. It then fits all three with 50 px padding.
     */
    public void plotMarkerStatic (){
        if (gMap != null) {

            firstLoad = false;
            busMarker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(29.53432, 75.85848)).flat(true)
            );
            busMarker.setIcon(getMarkerIconFromDrawable("bus_yellow",40,80));

            builder.include(busMarker.getPosition());

            schoolMarker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(29.98615, 75.863161)).flat(true)
            );

            schoolMarker.setIcon(getMarkerIconFromDrawable("school_marker",80,80));

            builder.include(schoolMarker.getPosition());

            // myLocationMarker is set only here; the student-change branch includes it in bounds
            // only when it exists.
            myLocationMarker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(29.99615, 75.245689)).flat(true)
            );

            myLocationMarker.setIcon(getMarkerIconFromDrawable("school_marker",40,40));

            builder.include(myLocationMarker.getPosition());

            LatLngBounds  bounds = builder.build();
            cu =  CameraUpdateFactory.newLatLngBounds(bounds,50);
            gMap.moveCamera(cu);

        }
    }
    /**
     * Returns menu_tracking to the BaseActivity method it overrides.
     */
    @Override
    int getNavigationMenuItemId() {
        return R.id.menu_tracking;
    }
}
