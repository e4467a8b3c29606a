/*
 * Drives the dashboard, the transport chooser and the tracking screen after a real login. It
 * checks what they show against the server's data for two parents, one whose child has a bus and
 * one whose child has none. The tests read the activities' package-visible fields, such as
 * dashboard, gMap, busMarker, timer and line, and use the map's camera, markers and style to check
 * map state. The chooser keeps its bus list and stoppage list as pages of one ViewPager. On the
 * tracking screen, the tests run the poll by hand or stop it, then advance the main looper's clock
 * to finish the marker's glide.
 */
package com.veltarel.school.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.veltarel.school.AppTestCase;
import com.veltarel.school.R;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.util.Util;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;

/**
 * Dashboard, transport chooser and live tracking after a real login, through the Maps stand-in.
 */
public class BusJobsTest extends AppTestCase {

    /**
     * Page 0 of this pager lists buses and page 1 lists stoppages.
     */
    private static android.support.v4.view.ViewPager pager(TransportChooserActivity chooser) {
        return chooser.findViewById(R.id.viewPagerVertical);
    }

    /**
     * Waits for both the dashboard response and the map, because the text checks need the first
     * and the camera checks need the second.
     */
    private DashboardActivity loadedDashboard(String mobile) {
        DashboardActivity dashboard = login(mobile);
        waitFor("the dashboard and its map", () -> dashboard.dashboard != null && dashboard.gMap != null);
        return dashboard;
    }

    @Test
    public void theDashboardShowsTheBusItsDriverTheLatestMessageAndTheMarker() {
        DashboardActivity dashboard = loadedDashboard(PARENT);
        View screen = dashboard.getWindow().getDecorView();
        assertEquals("Bus 1", text(screen, R.id.txt_bus_name));
        assertEquals("UP16 AB 1234", text(screen, R.id.txt_bus_plate_no));
        assertEquals("Ramesh Kumar", text(screen, R.id.txt_driver_name));
        assertEquals("9811100001", text(screen, R.id.txt_driver_mobile_no));
        assertEquals("Bus 2 will run 10 minutes late tomorrow.", text(screen, R.id.txt_message));
        // The server's created_at is shown with a month name and a 12-hour clock with AM or PM.
        assertEquals("14-Dec-2026 07:05:00 AM", text(screen, R.id.txt_message_date));

        // The marker is awaited on its own, because loadedDashboard waits only for the data and
        // the map.
        waitFor("the bus marker", () -> dashboard.busMarker != null);
        LatLng bus = new LatLng(dashboard.dashboard.getBus().getLatitude(), dashboard.dashboard.getBus().getLongitude());
        assertEquals(bus, dashboard.busMarker.getPosition());
        assertEquals(bus, dashboard.gMap.camera.target);
        assertEquals(15f, dashboard.gMap.camera.zoom, 0f);
        assertNotNull("the grayscale style of the settings' default", dashboard.gMap.style);
        // Scrolling is off on the dashboard map, so the camera stays on the bus.
        assertFalse(dashboard.gMap.getUiSettings().scrollGesturesEnabled);

        // the first tap asks for the call permission, and once it is granted a tap dials
        click(dashboard, R.id.linearDriverCall);
        grantAskedCallPermission(dashboard);
        click(dashboard, R.id.linearDriverCall);
        // grantAskedCallPermission empties the queue of started activities, so the intent taken
        // here is the call.
        Intent call = started(dashboard);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9811100001", call.getDataString());

        click(dashboard, R.id.linearBusChooser);
        TransportChooserActivity chooser = next(dashboard, TransportChooserActivity.class);
        // bySelfClick 1 marks a chooser the user opened. A child without a bus gets 0, as the next
        // test checks.
        assertEquals(1, chooser.getIntent().getIntExtra("bySelfClick", 0));
    }

    @Test
    public void aDashboardWithoutABusSectionShowsItsMessage() throws IOException {
        // Logging in first leaves a stored token for the dashboard that is started by hand below.
        login(PARENT);
        // From here every call gets this body, which has a message and no bus key.
        answering("{\"status\":1,\"message\":{\"body\":\"Sports day on Friday.\",\"created_at\":\"2026-12-16 08:30:00\"}}");
        DashboardActivity dashboard = start(new Intent(app, DashboardActivity.class));
        waitFor("the message", () -> "Sports day on Friday.".equals(text(dashboard.getWindow().getDecorView(), R.id.txt_message)));
        // Without a bus no marker is placed, yet the message is still shown.
        assertNull(dashboard.busMarker);
    }

    @Test
    public void aChildWithoutABusGetsTheChooserAndPicksABusAndAStoppage() {
        DashboardActivity dashboard = login(PARENT_WITHOUT_BUS);
        TransportChooserActivity chooser = next(dashboard, TransportChooserActivity.class);
        assertEquals(0, chooser.getIntent().getIntExtra("bySelfClick", 0));
        // Without a bus, the call button shows a toast instead of asking for the permission.
        click(dashboard, R.id.linearDriverCall);
        assertEquals("Your call could not completed yet", toast());

        ListView buses = chooser.findViewById(R.id.bus_list);
        waitFor("the school's buses", () -> buses.getAdapter() != null);
        // The school has two buses. Clicking position 1 with id 1 picks the second bus and turns
        // the pager to its stoppages.
        assertEquals(2, buses.getCount());
        assertEquals("Select Bus", chooser.toolbarText.getText().toString());
        buses.performItemClick(null, 1, 1);
        assertEquals(1, pager(chooser).getCurrentItem());
        assertEquals("Select Stoppage", chooser.toolbarText.getText().toString());

        // back steps from the stoppages to the buses, and no further when the app opened it
        forgetStarted(chooser);
        chooser.onBackPressed();
        assertEquals(0, pager(chooser).getCurrentItem());
        assertEquals("Select Bus", chooser.toolbarText.getText().toString());
        chooser.onBackPressed();
        // With bySelfClick 0, back on the bus page neither finishes the chooser nor opens the
        // dashboard, so the choice can't be skipped.
        assertFalse(chooser.isFinishing());
        assertNull(shadowOf(chooser).getNextStartedActivity());

        buses.performItemClick(null, 1, 1);
        ListView stoppages = chooser.findViewById(R.id.stoppage_list);
        // The second bus has four stoppages. Picking the last one, position 3, ends the choice and
        // opens a new dashboard.
        assertEquals(4, stoppages.getCount());
        stoppages.performItemClick(null, 3, 3);
        DashboardActivity after = next(chooser, DashboardActivity.class);
        assertTrue(chooser.isFinishing());
        waitFor("the new bus", () -> "Bus 2".equals(text(after.getWindow().getDecorView(), R.id.txt_bus_name)));
        // The default -1 shows that picking a stoppage wrote use_mylocation as 0.
        assertEquals(0, Util.readInteger(app, "use_mylocation", -1));
    }

    @Test
    public void myLocationSendsTheDevicesLastFix() throws Exception {
        // The GPS fix is in place before login, so the chooser finds it when my location is
        // picked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6111);
        fix.setLongitude(77.3555);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);

        DashboardActivity dashboard = loadedDashboard(PARENT);
        click(dashboard, R.id.linearBusChooser);
        TransportChooserActivity chooser = next(dashboard, TransportChooserActivity.class);
        ListView buses = chooser.findViewById(R.id.bus_list);
        waitFor("the school's buses", () -> buses.getAdapter() != null);
        // the stoppage page swiped to before a bus is picked turns back to the buses
        pager(chooser).setCurrentItem(1);
        click(chooser, R.id.linearMyLocation);
        // My location with no bus picked turns the pager back to the bus page.
        assertEquals(0, pager(chooser).getCurrentItem());
        pager(chooser).setCurrentItem(1);
        ((ListView) chooser.findViewById(R.id.stoppage_list)).performItemClick(null, 0, 0);
        // A stoppage click before a bus is picked does the same.
        assertEquals(0, pager(chooser).getCurrentItem());

        // With the first bus picked, my location ends the choice and opens the dashboard.
        buses.performItemClick(null, 0, 0);
        click(chooser, R.id.linearMyLocation);
        next(chooser, DashboardActivity.class);
        // the GPS updates end with the chooser
        controllerOf(chooser).pause().stop().destroy();
        // Destroying the chooser must remove its location listener, so none is left.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // use_mylocation 1 and the stored fix take the place of a stoppage.
        assertEquals(1, Util.readInteger(app, "use_mylocation", 0));
        assertEquals(28.6111, Util.readObject(Location.class, app, "mylocation", null).getLatitude(), 1e-9);
        // Reads the profile back from the server with the stored token, to see what the app sent
        // there.
        JsonObject student = ((AppService) ServiceLoader.createService(AppService.class))
                .profile("Bearer " + Util.getApiToken(app)).execute().body().getAsJsonObject("student");
        // The fix's coordinates come back as strings, and the bus id is 1, the first bus.
        assertEquals("28.6111", student.get("latitude").getAsString());
        assertEquals("77.3555", student.get("longitude").getAsString());
        assertEquals(1, student.get("bus_id").getAsInt());
    }

    @Test
    public void backOnTheBusPageReturnsToTheDashboardWhenTheUserOpenedIt() {
        DashboardActivity dashboard = loadedDashboard(PARENT);
        click(dashboard, R.id.linearBusChooser);
        TransportChooserActivity chooser = next(dashboard, TransportChooserActivity.class);
        // With bySelfClick 1, back on the bus page goes to a dashboard, unlike the case where the
        // app opened the chooser.
        chooser.onBackPressed();
        next(chooser, DashboardActivity.class);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void trackingPollsPlacesTheMarkersAndMovesTheBus() {
        DashboardActivity dashboard = loadedDashboard(PARENT);
        click(dashboard, R.id.menu_tracking);
        TrackingActivity tracking = next(dashboard, TrackingActivity.class);
        // The tracking item is checked on the tracking screen's own navigation bar.
        assertTrue(((android.support.design.widget.BottomNavigationView) tracking.findViewById(R.id.navigation))
                .getMenu().findItem(R.id.menu_tracking).isChecked());

        waitFor("the first poll", () -> tracking.busMarker != null);
        assertEquals("Bus 1", text(tracking.getWindow().getDecorView(), R.id.txt_bus_name));
        assertFalse(text(tracking.getWindow().getDecorView(), R.id.txt_bus_speed).isEmpty());
        assertEquals(new LatLng(tracking.bus.getLatitude(), tracking.bus.getLongitude()), tracking.busMarker.getPosition());
        assertEquals(new LatLng(28.5706, 77.3218), tracking.schoolMarker.getPosition());
        // The two markers are the bus and the school. The route line starts with one point, the
        // bus's first fix.
        assertEquals(2, tracking.gMap.markers.size());
        assertEquals(1, tracking.line.getPoints().size());
        // The first view is set from bounds rather than from a single target.
        assertNotNull(tracking.gMap.camera.bounds);

        // The traffic button toggles: one click selects it and turns traffic on, a second click
        // turns it off.
        click(tracking, R.id.image_traffic);
        assertTrue(tracking.image_traffic.isSelected());
        assertTrue(tracking.gMap.isTrafficEnabled());
        click(tracking, R.id.image_traffic);
        assertFalse(tracking.gMap.isTrafficEnabled());

        click(tracking, R.id.image_bus_focus);
        assertTrue(tracking.image_bus_focus.isSelected());
        assertEquals(tracking.busMarker.getPosition(), tracking.gMap.camera.target);

        // the next poll, with the bus a little further on its route
        LatLng before = tracking.busMarker.getPosition();
        // Runs the poll at once instead of waiting for the timer's next run.
        tracking.timerTask.run();
        waitFor("the bus to move", () -> !before.equals(tracking.busMarker.getPosition()));
        // Ten seconds of main-loop clock finish the glide, so the marker sits exactly on the
        // polled fix and the line has grown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(new LatLng(tracking.bus.getLatitude(), tracking.bus.getLongitude()), tracking.busMarker.getPosition());
        assertTrue(tracking.line.getPoints().size() > 1);

        click(tracking, R.id.layoutDriverCall);
        grantAskedCallPermission(tracking);
        click(tracking, R.id.layoutDriverCall);
        assertEquals("tel:9811100001", started(tracking).getDataString());
        // Pausing cancels the timer and sets it to null, and resuming starts a new one. stopAll
        // waits for it at the end of the test.
        controllerOf(tracking).pause();
        assertNull(tracking.timer);
        controllerOf(tracking).resume();
        assertNotNull("polling again after the return", tracking.timer);
    }

    @Test
    public void theBearingIsMeasuredClockwiseFromNorth() {
        // The bearing goes north 0, east 90, west 270 and south 180, so it is in degrees from 0 up
        // to 360.
        assertEquals(0, TrackingActivity.getBearing(new LatLng(0, 0), new LatLng(1, 0)), 1e-9);
        assertEquals(90, TrackingActivity.getBearing(new LatLng(0, 0), new LatLng(0, 1)), 1e-9);
        assertEquals(270, TrackingActivity.getBearing(new LatLng(0, 1), new LatLng(0, 0)), 1e-9);
        assertEquals(180, TrackingActivity.getBearing(new LatLng(1, 0), new LatLng(0, 0)), 1e-9);
    }

    @Test
    public void theMarkerGlidesToTheNewFixAndStaysWhenItIsTheSame() {
        DashboardActivity dashboard = loadedDashboard(PARENT);
        click(dashboard, R.id.menu_tracking);
        TrackingActivity tracking = next(dashboard, TrackingActivity.class);
        waitFor("the first poll", () -> tracking.busMarker != null);
        Marker marker = tracking.busMarker;
        LatLng start = marker.getPosition();

        // the glide is how follow mode moves the bus
        click(tracking, R.id.image_bus_focus);
        // Stopping the poll leaves only the calls below to move the marker. Clearing the camera
        // shows whether animateMarker moves it.
        tracking.stoptimertask();
        tracking.gMap.camera = null;
        tracking.animateMarker(marker, tracking.bus);
        assertNull("no move for the same fix", tracking.gMap.camera);

        // A bus 0.01 degrees due north, built from JSON that holds only the two coordinates.
        com.veltarel.school.model.Bus north = Util.convert("{\"latitude\":" + (start.latitude + 0.01)
                + ",\"longitude\":" + start.longitude + "}", com.veltarel.school.model.Bus.class);
        tracking.animateMarker(marker, north);
        // In follow mode the camera jumps to the target at once, while the marker only starts its
        // glide.
        assertEquals(new LatLng(start.latitude + 0.01, start.longitude), tracking.gMap.camera.target);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(marker.getPosition().latitude > start.latitude && marker.getPosition().latitude < start.latitude + 0.01);
        // After 5 s the marker is part of the way north, with rotation 0 because north is bearing
        // 0.
        assertEquals(0, marker.rotation, 1e-3);
        // Six more seconds, 11 in all, end the glide exactly on the target and add points to the
        // line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(start.latitude + 0.01, marker.getPosition().latitude, 1e-9);
        assertNotEquals(1, tracking.line.getPoints().size());
    }
}
