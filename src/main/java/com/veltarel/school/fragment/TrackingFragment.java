/*
 * Shows a live map with a school bus, the school and the student's own point, and refreshes the
 * bus from a tracking endpoint every ten seconds while the fragment is resumed. onResume starts a
 * Timer whose task posts to the Handler, checks connectivity and sends an authenticated track
 * request. Each reply picks one of four paths: first plotting, re-placing after a refresh, a
 * smooth follow glide, or a plain marker jump. Markers can only be created after onMapReady has
 * set gMap, so firstLoad stays set until plotMarkers succeeds. The fields busMarker, line, cu,
 * builder and the three flags are shared between the poll reply, the click handler and the
 * animation loop.
 */
package com.veltarel.school.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.SchoolApplication;
import com.veltarel.school.activity.MainActivity;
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

public class TrackingFragment extends Fragment implements
        OnMapReadyCallback , View.OnClickListener {
    /**
     * Bound to the looper of the thread that constructs the fragment; the Timer posts each poll
     * through it, so view and map work leaves the Timer's own thread.
     */
    final Handler handler = new Handler();
    boolean showSchool = true;
    /**
     * Collects every point included for the overview camera and is never reset, so each later
     * build() spans every bus, school and student position added since the fragment was created.
     */
    final LatLngBounds.Builder builder = new LatLngBounds.Builder();
    /**
     * Shared options for the bus trail: blue, 5 px wide, drawn geodesic; createThePolyLine adds
     * points to this same object.
     */
    PolylineOptions options = new PolylineOptions().width(5).color(Color.BLUE).geodesic(true);
    Polyline line;
    Bus bus;
    /**
     * focusOnBus means the camera follows the bus with a glide; changeStudent means the next reply
     * must re-place markers and clear the trail; firstLoad means the markers still have to be
     * created.
     */
    boolean focusOnBus = false , changeStudent = false , firstLoad = true;
    /**
     * The last overview camera update, fitting builder's bounds with 150 px padding. It is reused
     * by the plain update branch and when the user leaves follow mode.
     */
    CameraUpdate cu;
    Timer timer;
    TimerTask timerTask;
    /**
     * Degree and radian conversions, used by getBearing.
     */
    static private double degreeToRadians(double degree) { return degree * Math.PI / 180.0;}
    static private double radiansToDegree(double radian) { return radian * 180.0 / Math.PI ;}
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    Marker schoolMarker, busMarker , myLocationMarker;
    TextView txt_detail, txt_bus_speed , txt_bus_name;
    GoogleMap gMap;
    ImageView image_traffic , image_bus_focus;
    RelativeLayout map_container;


    private String mParam1;
    private String mParam2;

    /**
     * Stores both strings in the argument bundle so they survive re-creation; onCreate reads them
     * back.
     */
    public static TrackingFragment newInstance(String param1, String param2) {
        TrackingFragment fragment = new TrackingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public TrackingFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tracking, container, false);
        txt_bus_speed = (TextView) rootView.findViewById(R.id.txt_bus_speed);
        txt_bus_name = (TextView) rootView.findViewById(R.id.txt_bus_name);
        image_traffic = (ImageView) rootView.findViewById(R.id.image_traffic);
        // Both image buttons route to onClick, which tells them apart by view id.
        image_traffic.setOnClickListener(this);
        image_bus_focus = (ImageView) rootView.findViewById(R.id.image_bus_focus);
        image_bus_focus.setOnClickListener(this);
        map_container = (RelativeLayout) rootView.findViewById(R.id.map_container);
        // The screen stays on while the tracking view is shown, until onDestroyView.
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The map is nested in this fragment's layout, so it is found through the child fragment
        // manager. getMapAsync calls onMapReady later, and gMap stays null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts on every resume and stops in onPause, so no requests run while the
        // fragment is not resumed.
        startTimer();
        ((MainActivity) getActivity())
                .setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (gMap != null) {
                            changeStudent = true;
                            stoptimertask();
                            startTimer();
                        }
                    }
                });
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // Traffic starts off; the traffic button toggles it from onClick.
        gMap.setTrafficEnabled(false);
        gMap.setIndoorEnabled(false);
        gMap.setBuildingsEnabled(true);
        gMap.getUiSettings().setZoomControlsEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(false);
        // A "grayscale" setting applies the raw JSON style, "satelite" switches to satellite
        // tiles, and any other value keeps the normal map.
        String map_type = Util.getMapType(getContext());
        if(map_type.equals("grayscale")){
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_json);
            gMap.setMapStyle(style);
        }else if(map_type.equals("satelite")){
            gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // The first run comes 1000 ms after scheduling, then one every 10000 ms. Each call builds
        // a new Timer and task, so callers stop the old one first, as onRefresh does.
        timer.schedule(timerTask, 1000, 10000);
    }

    public void stoptimertask() {
        // A cancelled Timer cannot be rescheduled, which is why startTimer always makes a new one.
        // The null check lets onPause and onDestroy both call this.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stoptimertask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The screen may sleep again once the tracking view is gone.
        getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping again here is harmless because stoptimertask tolerates a null timer.
        stoptimertask();
    }

    @Override
    public void onClick(View view) {
        // The view's selected state mirrors focusOnBus for the focus button and the traffic layer
        // for the traffic button.
        switch (view.getId()) {
            case R.id.image_bus_focus:
                // Selected means the camera is following the bus, so a click returns it to the
                // last overview cu. Otherwise the click zooms to 15 on the bus and starts
                // following, so later replies take the animateMarker branch.
                if(view.isSelected()){
                    focusOnBus = false;
                    if (gMap != null && cu != null)
                        gMap.animateCamera(cu);
                }else{
                    if (gMap != null && busMarker != null)
                        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(busMarker.getPosition(), 15));
                    focusOnBus = true;
                }
                view.setSelected(focusOnBus);
                break;
            case R.id.image_traffic:
                // The icon toggles even before the map is ready; the traffic layer toggles only
                // once gMap exists.
                view.setSelected(!view.isSelected());
                if (gMap != null)
                    gMap.setTrafficEnabled(!gMap.isTrafficEnabled());
                break;
        }
    }

    public void initializeTimerTask() {
        // The TimerTask runs on the Timer's background thread, so it only posts the real work to
        // handler.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A poll queued before the fragment was detached is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // When offline, a tick only shows the snackbar and the timer keeps
                        // running, so a snackbar appears about every ten seconds until
                        // connectivity returns.
                        if (isConnectedToInternet()) {
                            AppService appService = ServiceLoader.createService(AppService.class);
                            String token = Util.getApiToken(getContext());
                            // The request carries a Bearer header built from the stored API token.
                            appService.track("Bearer " + token).enqueue(new DataCallback<JsonObject>(getContext(), true, false) {
                                @Override
                                protected void success(Response<JsonObject> response) {
                                    // A reply arriving after the fragment was detached is dropped.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    JsonObject jsonObject = response.body();
                                    Log.i("info>>>>>" , "success");
                                    // Only a reply that passes the status check is parsed. It must
                                    // contain "bus" and "school" objects, each turned into its
                                    // model by a JSON round trip through Util.
                                    if (Util.validateResponseStatus(jsonObject, getContext())) {
                                        bus = Util.convert(Util.json(jsonObject.get("bus").getAsJsonObject()), Bus.class);
                                        School school = Util.convert(Util.json(jsonObject.get("school").getAsJsonObject()), School.class);
                                        txt_bus_speed.setText(String.valueOf(bus.getSpeed()));
                                        txt_bus_name.setText(String.valueOf(bus.getBus_name()));
                                        // plotMarkers must run before any other branch, because
                                        // busMarker, schoolMarker, line and cu are created there
                                        // and the other branches dereference them. It creates
                                        // nothing until the map is ready, so firstLoad holds till then.
                                        if(firstLoad){
                                            Log.i("info>>>>>" , "firstload");
                                            plotMarkers(school, bus);
                                            firstLoad = busMarker == null;
                                        }else if (changeStudent) {
                                            LatLng newlocation = new LatLng(bus.getLatitude(), bus.getLongitude());
                                            busMarker.setPosition(newlocation);
                                            line.setPoints(new ArrayList<LatLng>());
                                            // The student's marker moves as plotMarkers places it: to
                                            // the stored device location, or to the stoppage.
                                            Profile profile = Util.getStudentObject(getContext(), Util.getApiToken(getContext()));
                                            Location mylocation = Util.readObject(Location.class, getContext(), "mylocation", null);
                                            if (myLocationMarker != null && (Util.readInteger(getContext(), "use_mylocation", 0) == 1 || profile.getStoppage_id() == 0)) {
                                                if (mylocation != null)
                                                    myLocationMarker.setPosition(new LatLng(mylocation.getLatitude(), mylocation.getLongitude()));
                                            } else if (myLocationMarker != null && profile.getLatitude() != null && profile.getLongitude() != null) {
                                                myLocationMarker.setPosition(new LatLng(Double.parseDouble(profile.getLatitude()), Double.parseDouble(profile.getLongitude())));
                                            }
                                            // When not following, the overview is refitted over
                                            // builder, which still holds every earlier point, and
                                            // stored as cu. When following, the camera centres on
                                            // the bus without changing zoom.
                                            if (!focusOnBus) {
                                                builder.include(busMarker.getPosition());
                                                builder.include(schoolMarker.getPosition());
                                                if(myLocationMarker != null)
                                                    builder.include(myLocationMarker.getPosition());
                                                LatLngBounds bounds = builder.build();
                                                cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                                                gMap.animateCamera(cu);
                                            } else {
                                                gMap.moveCamera(CameraUpdateFactory.newLatLng(newlocation));
                                            }
                                            // Cleared only here, so animateMarker's frame loop
                                            // stays stopped while a refresh is pending.
                                            changeStudent = false;
                                        } else if (focusOnBus) {
                                            Log.i("info>>>>>" , "focusonbus");
                                            // A glide lasts ten seconds, about one poll period, so
                                            // it usually ends as the next reply arrives.
                                            animateMarker(busMarker, bus);
                                        } else {
                                            Log.i("info>>>>>" , "update bus"+bus.getLatitude()+bus.getLongitude());
                                            // In plain mode the marker jumps and the camera
                                            // animates back to the stored overview cu, which was
                                            // fitted before this new position.
                                            busMarker.setPosition(new LatLng(bus.getLatitude(), bus.getLongitude()));
                                            Log.i("info>>>>>" , "update bus"+bus.getLatitude()+bus.getLongitude());
                                            gMap.animateCamera(cu);
                                        }
                                    } else {
                                        // For a rejected status, the server's "message" text is
                                        // shown if present; other rejections pass silently.
                                        if (Util.validateResponseKey(jsonObject, "message")) {
                                            Toast.makeText(getContext(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                protected void failure(Response<JsonObject> response) {

                                }

                                @Override
                                protected void failure(Throwable response) {

                                }
                            });
                        }else{
                            showNICSnackbar(map_container);
                        }
                    }
                });
            }
        };
    }

    public void moveMarker(Marker marker, Bus bus) {
        // Removes the trail line from the map, jumps the marker and centres at zoom 15; line must
        // already exist.
        line.remove();
        LatLng newlocation = new LatLng(bus.getLatitude(), bus.getLongitude());
        marker.setPosition(newlocation);
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newlocation, 15));
    }

    public void plotMarkers(School school, Bus bus) {
        // Nothing is created until onMapReady has run, which leaves busMarker null so the caller
        // keeps firstLoad set.
        if (gMap != null) {
            busMarker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(bus.getLatitude(), bus.getLongitude())));
            // Icon sizes in pixels: bus 40 x 60, school 80 x 80, student 40 x 40.
            busMarker.setIcon(getMarkerIconFromDrawable("bus_yellow", 40, 60));
            builder.include(busMarker.getPosition());
            schoolMarker = gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(school.getLat(), school.getLng())));
            schoolMarker.setIcon(getMarkerIconFromDrawable("school_marker", 80, 80));
            builder.include(schoolMarker.getPosition());
            int markerDisplayMyLoc = Util.readInteger(getContext(), "use_mylocation", 0);
            Profile profile = Util.getStudentObject(getContext(), Util.getApiToken(getContext()));
            // Example: use_mylocation 0 with stoppage id 0 uses the stored device location, while
            // use_mylocation 0 with stoppage id 7 uses the profile's coordinates parsed from
            // strings. With no stored location, or null profile coordinates, myLocationMarker
            // stays null, and later branches check for that.
            if (markerDisplayMyLoc == 1 || profile.getStoppage_id() == 0) {
                Log.i("info>>>>" , "mylocation");
                Location mylocation = Util.readObject(Location.class, getContext(), "mylocation", null);
                if (mylocation != null) {
                    myLocationMarker = gMap.addMarker(new MarkerOptions()
                            .position(new LatLng(mylocation.getLatitude(), mylocation.getLongitude())));
                    myLocationMarker.setIcon(getMarkerIconFromDrawable("ic_mylocation_marker", 40, 40));
                    builder.include(myLocationMarker.getPosition());
                }
            }else{
                Log.i("info>>>>" , "stoppage");
                if(profile.getLatitude() != null && profile.getLongitude() != null) {
                    myLocationMarker = gMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(profile.getLatitude()), Double.parseDouble(profile.getLongitude()))));
                    myLocationMarker.setIcon(getMarkerIconFromDrawable("ic_mylocation_marker", 40, 40));
                    builder.include(myLocationMarker.getPosition());
                }
            }
            // The trail begins at the bus's first position. builder already holds at least the bus
            // and school, so build() has points to span.
            line = createThePolyLine(busMarker);
            LatLngBounds bounds = builder.build();
            cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
            gMap.animateCamera(cu);
            Log.i("info>>>>" , "camera");
        }
    }

    public void animateMarker(final Marker busMarker, final Bus bus) {
        // The start position is captured once; every frame interpolates from it toward toPosition.
        final LatLng startPosition = busMarker.getPosition();
        final LatLng toPosition = new LatLng(bus.getLatitude(), bus.getLongitude());
        // If the coordinates match exactly, both the camera move and the frame loop are skipped.
        if (busMarker.getPosition().latitude == toPosition.latitude && busMarker.getPosition().longitude == toPosition.longitude) {
            return;
        }
        gMap.animateCamera(CameraUpdateFactory.newLatLng(toPosition));
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 10000;
        // Frames repeat every 16 ms on a Handler created here. Worked example: elapsed 5000 ms
        // gives t 0.5, the accelerate-decelerate curve gives v 0.5, and a move from latitude 10.0
        // to 10.2 sets 10.1 on that frame.
        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);
                double lat = (toPosition.latitude - startPosition.latitude) * v + startPosition.latitude;
                double lng = (toPosition.longitude - startPosition.longitude) * v + startPosition.longitude;
                // The centre anchor makes the rotation pivot on the middle of the icon.
                busMarker.setAnchor(0.5f, 0.5f);
                // The bearing is recomputed each frame from the marker's current position to the
                // target, so the icon keeps pointing at its destination.
                float bearing = (float) getBearing(busMarker.getPosition(), toPosition);
                busMarker.setRotation(bearing);
                busMarker.setPosition(new LatLng(lat, lng));
                // Each frame appends its point to the trail, so the line traces the glide.
                updatePolyLine(new LatLng(lat, lng));
                // Leaving follow mode or changing the student ends the glide.
                if (t < 1 && focusOnBus && !changeStudent) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    // Initial bearing from one point to another, in degrees within [0, 360)
    public static double getBearing(LatLng from, LatLng to) {
        // Worked example: from (0,0) to (0,1), y is sin(1°) and x is 0, so atan2 gives 90 (east).
        // The reverse trip gives -90, which becomes 270.
        double fromLat = degreeToRadians(from.latitude);
        double fromLng = degreeToRadians(from.longitude);
        double toLat = degreeToRadians(to.latitude);
        double toLng = degreeToRadians(to.longitude);
        double y = Math.sin(toLng - fromLng) * Math.cos(toLat);
        double x = Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat)
                * Math.cos(toLat) * Math.cos(toLng - fromLng);
        double brng = Math.atan2(y, x);
        brng = radiansToDegree(brng);
        // atan2 returns values in (-180, 180] once converted, so adding 360 to a negative result
        // maps it into range.
        if (brng >= 0) {
            return brng;
        }
        return brng + 360;
    }

    private Polyline createThePolyLine(Marker busMarker) {
        // Because options is a shared field, each call adds another point to it and draws a new
        // polyline with every point added so far.
        options.add(busMarker.getPosition());
        return gMap.addPolyline(options);
    }

    private void updatePolyLine(LatLng latLng) {
        // Reads the current points, appends one and writes them back. The trail grows by one point
        // per animation frame and is emptied by the changeStudent branch.
        List<LatLng> points = line.getPoints();
        points.add(latLng);
        line.setPoints(points);
    }

    private BitmapDescriptor getMarkerIconFromDrawable(String drawableName, int width, int height) {
        // Looks up the drawable by name; an unknown name gives id 0, and getDrawable then throws
        // Resources.NotFoundException. The drawable is rendered at its intrinsic size into an
        // ARGB_8888 bitmap, then scaled to the requested size without filtering.
        int resourceId = getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
        Drawable myDrawable = getResources().getDrawable(resourceId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
        myDrawable.draw(canvas);
        Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return BitmapDescriptorFactory.fromBitmap(smallMarker);
    }

    public static boolean isConnectedToInternet() {
        // Uses the application context, so it needs no attached fragment. It returns true for a
        // network that is connected or still connecting, and false when there is no active
        // network.
        ConnectivityManager cm = (ConnectivityManager) SchoolApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void showNICSnackbar(View view) {
        // A long red snackbar with white text, anchored on the map container.
        Snackbar snackbar = Snackbar.make(view, "No Internet Connection", Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundResource(R.color.material_red_700);
        TextView tv = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        tv.setTextColor(getResources().getColor(R.color.colorWhite));
        snackbar.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).setFragmentRefreshListener(null);
    }
}
