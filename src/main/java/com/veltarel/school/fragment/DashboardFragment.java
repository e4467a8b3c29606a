/*
 * Shows the user's school bus on a map, together with the bus, driver and latest-message details,
 * all fetched from the dashboard endpoint. onCreateView wires the bus-chooser and call-driver taps
 * and asks the child map fragment for its map, which arrives later in onMapReady. There the map is
 * stored and the user's map style is applied. onResume requests the dashboard and registers a
 * refresh listener with MainActivity that refetches only once the map exists; onStop removes that
 * listener. Each successful response replaces the shared dashboard field and calls updateView.
 * updateView fills the text views, creates the marker once, then moves it and re-centres the
 * camera.
 */
package com.veltarel.school.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltarel.school.R;
import com.veltarel.school.activity.MainActivity;
import com.veltarel.school.activity.TransportChooserActivity;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Dashboard;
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

public class DashboardFragment extends Fragment implements OnMapReadyCallback {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    LinearLayout linearBusChooser, linearDriverCall;
    GoogleMap gMap;
    /**
     * Latest parsed response, null until a fetch succeeds; the call-driver tap and updateView both
     * read it.
     */
    Dashboard dashboard;
    TextView txt_bus_name, txt_bus_plate_no, txt_driver_name, txt_driver_mobile_no, txt_message_date, txt_message;

    /**
     * Created on the first updateView that has both a bus and a map, then reused so that refreshes
     * move one marker instead of adding more.
     */
    Marker busMarker;

    public DashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DashboardFragment.
     */
    public static DashboardFragment newInstance(String param1, String param2) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts without data, so the call-driver tap shows the failure toast until a fetch
        // succeeds.
        dashboard = null;
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        linearBusChooser = view.findViewById(R.id.linearBusChooser);
        linearBusChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), TransportChooserActivity.class);
                // The extra marks the chooser as opened by the user, unlike the automatic launch
                // in getDashboard, which sends none. The result goes to MainActivity under request
                // code 2001, not to this fragment.
                intent.putExtra("bySelfClick", 1);
                ((MainActivity) getActivity()).startActivityForResult(intent, 2001);
            }
        });

        linearDriverCall = view.findViewById(R.id.linearDriverCall);
        linearDriverCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A number must be present and non-blank after trimming, though the untrimmed
                // value is what gets dialled. ACTION_CALL places the call directly rather than
                // opening the dialer. Without the CALL_PHONE permission it is asked for, and a
                // later tap dials.
                if (dashboard != null && dashboard.getBus() != null && dashboard.getBus().getDriver_mobile() != null && dashboard.getBus().getDriver_mobile().trim().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + dashboard.getBus().getDriver_mobile()));
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // The request is made through the activity, so the result for code 1112 is
                        // delivered to the activity rather than to this fragment.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1112);
                    } else {
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(getContext(), "Your call could not completed yet", Toast.LENGTH_LONG).show();
                }
            }
        });

        txt_bus_name = view.findViewById(R.id.txt_bus_name);
        txt_bus_plate_no = view.findViewById(R.id.txt_bus_plate_no);
        txt_driver_name = view.findViewById(R.id.txt_driver_name);
        txt_driver_mobile_no = view.findViewById(R.id.txt_driver_mobile_no);
        txt_message_date = view.findViewById(R.id.txt_message_date);
        txt_message = view.findViewById(R.id.txt_message);

        // The map comes from a child fragment declared in the layout and is delivered
        // asynchronously to onMapReady, so gMap can still be null when the first fetch completes.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches on every resume, even before the map is ready; in that case updateView fills
        // only the text fields, and the marker waits for a later refresh.
        getDashboard();
        ((MainActivity) getActivity()).setFragmentRefreshListener(new MainActivity.FragmentRefreshListener() {
            @Override
            public void onRefresh() {
                // Manual refreshes are ignored until onMapReady has stored the map.
                if (gMap != null) {
                    getDashboard();
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // Scrolling is disabled, so the user cannot pan away from the bus that updateView centres.
        gMap.getUiSettings().setScrollGesturesEnabled(false);
        String mapSettings = Util.getMapType(getContext());
        // Any value other than these two keeps the default normal map.
        if (mapSettings.equals("grayscale")) {
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_json);
            gMap.setMapStyle(style);
        } else if (mapSettings.equals("satelite")) {
            gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }

    }

    /**
     * Looks the drawable up by resource name and renders it at its intrinsic size onto a new
     * bitmap. It then scales that bitmap to w by h pixels without filtering; the bus icon, for
     * example, becomes 40 wide by 80 tall.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(String drawableName, int w, int h) {
        int id = getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
        Drawable drawable = getResources().getDrawable(id);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        BitmapDescriptor mapMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, w, h, false));
        return mapMarker;
    }

    public void getDashboard() {
        AppService service = ServiceLoader.createService(AppService.class);
        Call<JsonObject> call = service.dashboard("Bearer " + Util.getApiToken(getContext()));

        call.enqueue(new DataCallback<JsonObject>(getContext(), true, false) {
            @Override
            protected void success(Response<JsonObject> response) {
                JsonObject object = response.body();
                // Replaces the shared dashboard on every successful response, whatever the
                // response status.
                dashboard = Util.convert(Util.json(object), Dashboard.class);
                // No device assigned yet: let the user pick a transport, unless the fragment has
                // been detached meanwhile
                if (isAdded() && dashboard.getBus() != null && dashboard.getBus().getDevice_id() == 0) {
                    Intent intent = new Intent(getContext(), TransportChooserActivity.class);
                    ((MainActivity) getActivity()).startActivityForResult(intent, 2001);
                }
                // Runs even when the chooser has just been launched, so the current bus data is
                // still shown behind it.
                updateView();
            }

            // Both failure overrides are empty, so on an error the previous dashboard and views
            // stay unchanged.
            @Override
            protected void failure(Response<JsonObject> response) {
            }

            @Override
            protected void failure(Throwable t) {
            }
        });
    }

    /**
     * Reads the dashboard set by getDashboard. The isAdded check skips views that belong to a
     * fragment detached before the response arrived.
     */
    public void updateView() {
        if (isAdded()) {
            // The message and bus sections are updated independently; a missing part leaves its
            // views showing earlier values.
            if (dashboard.getMessage() != null) {
                txt_message_date.setText(dashboard.getMessage().getCreated_at());
                txt_message.setText(dashboard.getMessage().getBody());
            }
            if (dashboard.getBus() != null) {
                if (gMap != null) {
                    if (busMarker == null) {
                        busMarker = gMap.addMarker(new MarkerOptions().position(new LatLng(dashboard.getBus().getLatitude(), dashboard.getBus().getLongitude())).flat(true));
                        if (isAdded()) {
                            busMarker.setIcon(getMarkerIconFromDrawable("bus_yellow", 40, 80));
                        }
                    }
                    busMarker.setPosition(new LatLng(dashboard.getBus().getLatitude(), dashboard.getBus().getLongitude()));

                    // The bounds hold a single point, so they frame only the bus. The padding is
                    // 30 percent of the screen width, for example 324 px on a 1080 px wide screen.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(busMarker.getPosition());
                    LatLngBounds bounds = builder.build();

                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels;
                    int padding = (int) (width * (0.30)); //offset from edges of the map 30% of screen width

                    gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                    // This second move replaces the first with a fixed zoom of 15 centred on the
                    // bus, so the final view does not depend on the bounds.
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dashboard.getBus().getLatitude(), dashboard.getBus().getLongitude()), 15));
                }

                // Text fields are updated even while the map is not ready.
                txt_bus_name.setText(dashboard.getBus().getBus_name());
                txt_bus_plate_no.setText(dashboard.getBus().getPlate());
                txt_driver_name.setText(dashboard.getBus().getDriver_name());
                txt_driver_mobile_no.setText(dashboard.getBus().getDriver_mobile());
            }
        }

    }

    /**
     * After this, MainActivity's refresh no longer reaches the stopped fragment; onResume installs
     * the listener again.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).setFragmentRefreshListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
