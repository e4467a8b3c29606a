/*
 * Drives MainActivity's fragment screens after a login through the shared test base. It checks
 * what each screen shows from the test server's data and what it starts or stores. A helper starts
 * MainActivity and calls forgetStarted on it. Another helper idles the main looper before reading
 * the fragment in R.id.framMap, so assertions see committed transactions. Several tests hold
 * india's lock while they switch tabs or send forms, so those actions come before the server's
 * answers. They then check whether the late answers are dropped or applied.
 */
package com.veltarel.school.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.veltarel.school.AppTestCase;
import com.veltarel.school.R;
import com.veltarel.school.activity.LoginActivity;
import com.veltarel.school.activity.MainActivity;
import com.veltarel.school.activity.TransportChooserActivity;
import com.veltarel.school.util.Constants;
import com.veltarel.school.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The fragment screens, in MainActivity started by its own intent after a real login.
 */
public class FragmentScreensTest extends AppTestCase {

    /**
     * Logs in with the given mobile number before MainActivity is started, because the screens
     * expect a real login to exist.
     */
    private MainActivity main(String mobile) {
        login(mobile);
        MainActivity main = start(new Intent(app, MainActivity.class));
        forgetStarted(main);
        return main;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // Idling the main looper runs the fragment transactions that clicks posted, so
        // findFragmentById sees the fragment just switched in. If the type check fails, the
        // fragment's string is the message.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.framMap);
        assertTrue(String.valueOf(fragment), type.isInstance(fragment));
        return (T) fragment;
    }

    @Test
    public void theDashboardFragmentShowsTheBusAndRefreshesForAnotherChild() {
        MainActivity main = main(PARENT);
        DashboardFragment dashboard = shown(main, DashboardFragment.class);
        // The marker exists only once the dashboard's answer has arrived, so the test polls for
        // it.
        waitFor("the bus marker", () -> dashboard.busMarker != null);
        assertEquals("Bus 1", text(dashboard.getView(), R.id.txt_bus_name));
        assertEquals("Ramesh Kumar", text(dashboard.getView(), R.id.txt_driver_name));
        assertEquals("Bus 2 will run 10 minutes late tomorrow.", text(dashboard.getView(), R.id.txt_message));
        // The camera target must equal the bus coordinates taken from the dashboard's own loaded
        // data.
        assertEquals(new LatLng(dashboard.dashboard.getBus().getLatitude(), dashboard.dashboard.getBus().getLongitude()),
                dashboard.gMap.camera.target);

        // The first click only asks for the call permission. After it is granted, the second click
        // dials the driver's number.
        dashboard.getView().findViewById(R.id.linearDriverCall).performClick();
        grantAskedCallPermission(main);
        dashboard.getView().findViewById(R.id.linearDriverCall).performClick();
        assertEquals("tel:9811100001", started(main).getDataString());
        dashboard.getView().findViewById(R.id.linearBusChooser).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The bus chooser is started for result with request code 2001. The bySelfClick extra is 1
        // when the user opened it from the dashboard.
        assertEquals(2001, chooser.requestCode);
        assertEquals(1, chooser.intent.getIntExtra("bySelfClick", 0));

        // no answer for the first child is still to come
        waitForCalls();
        ((Spinner) main.findViewById(R.id.vehicles_listing_spinner)).setSelection(1);
        // Selecting position 1 picks the second child, whose dashboard shows Bus 2.
        waitFor("the second child's bus", () -> "Bus 2".equals(text(dashboard.getView(), R.id.txt_bus_name)));
    }

    @Test
    public void aChildWithoutABusGetsTheChooserAndItsResultRefreshesTheDashboard() {
        MainActivity main = main(PARENT_WITHOUT_BUS);
        DashboardFragment dashboard = shown(main, DashboardFragment.class);
        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // capture only effectively final locals.
        ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        waitFor("the chooser for request 2001", () -> {
            // Drains the intents started for result until one with request 2001 appears, skipping
            // any others.
            while ((chooser[0] = shadowOf(main).getNextStartedActivityForResult()) != null) {
                if (chooser[0].requestCode == 2001) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(TransportChooserActivity.class.getName(), chooser[0].intent.getComponent().getClassName());

        TransportChooserActivity choice = start(chooser[0].intent);
        ListView buses = choice.findViewById(R.id.bus_list);
        waitFor("the buses", () -> buses.getAdapter() != null);
        // Picking the first bus and then its first stoppage finishes the chooser.
        buses.performItemClick(null, 0, 0);
        ((ListView) choice.findViewById(R.id.stoppage_list)).performItemClick(null, 0, 0);
        waitFor("the choice", choice::isFinishing);

        // The result comes back as RESULT_CANCELED with no data, yet the test expects the
        // dashboard to reload and show Bus 1.
        shadowOf(main).receiveResult(chooser[0].intent, Activity.RESULT_CANCELED, null);
        waitFor("the chosen bus", () -> "Bus 1".equals(text(dashboard.getView(), R.id.txt_bus_name)));
    }

    @Test
    public void answersAfterTheirTabsWereLeftAreDroppedAndOpenNoChooser() {
        // This calls login directly instead of main(), because MainActivity must be started inside
        // the synchronized block.
        login(PARENT_WITHOUT_BUS);
        MainActivity main;
        DashboardFragment dashboard;
        // the server answers the dashboard and the messages only once other tabs replaced them
        synchronized (india) {
            main = start(new Intent(app, MainActivity.class));
            forgetStarted(main);
            dashboard = shown(main, DashboardFragment.class);
            main.findViewById(R.id.menu_message).performClick();
            shown(main, MessagesFragment.class);
            main.findViewById(R.id.menu_settings).performClick();
            shown(main, SettingsFragment.class);
        }
        // Waiting for the dashboard's data shows the answer did arrive. The loop then checks that
        // no 2001 chooser was started, even though this parent's child has no bus.
        waitFor("the dashboard's answer", () -> dashboard.dashboard != null);
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            assertNotEquals(2001, started.requestCode);
        }
    }

    @Test
    public void theTrackingFragmentPlacesBusSchoolAndHomeAndFollowsTheBus() {
        MainActivity main = main(PARENT);
        main.findViewById(R.id.menu_tracking).performClick();
        TrackingFragment tracking = shown(main, TrackingFragment.class);
        waitFor("the first poll", () -> tracking.busMarker != null);
        // Three markers are expected: the bus, the school and the home point.
        assertEquals(3, tracking.gMap.markers.size());
        assertEquals(new LatLng(28.5706, 77.3218), tracking.schoolMarker.getPosition());
        // With no stored home location, the home marker sits at the child's stoppage.
        assertEquals("the stoppage", new LatLng(28.6270, 77.3727), tracking.myLocationMarker.getPosition());
        assertEquals("Bus 1", text(tracking.getView(), R.id.txt_bus_name));

        tracking.getView().findViewById(R.id.image_traffic).performClick();
        assertTrue(tracking.gMap.isTrafficEnabled());
        tracking.getView().findViewById(R.id.image_bus_focus).performClick();
        assertTrue(tracking.focusOnBus);
        LatLng before = tracking.busMarker.getPosition();
        // Runs the poll directly instead of waiting for the timer to fire.
        tracking.timerTask.run();
        waitFor("the bus to move", () -> !before.equals(tracking.busMarker.getPosition()));

        ((Spinner) main.findViewById(R.id.vehicles_listing_spinner)).setSelection(1);
        waitFor("the second child's stoppage", () -> new LatLng(28.646, 77.3695).equals(tracking.myLocationMarker.getPosition()));

        // Clearing the active network makes the next poll take the offline path and show the
        // snackbar.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tracking.timerTask.run();
        waitFor("the offline snackbar", () -> findText(main.getWindow().getDecorView(), "No Internet Connection"));
    }

    @Test
    public void theHomeMarkerIsTheStoredLocationWhenTheParentChoseIt() {
        MainActivity main = main(PARENT);
        Location home = new Location("gps");
        home.setLatitude(28.6001);
        home.setLongitude(77.3502);
        // With use_mylocation set to 1, the home marker comes from this stored location instead of
        // the stoppage.
        Util.writeObject(app, "mylocation", home);
        Util.writeInteger(app, "use_mylocation", 1);
        main.findViewById(R.id.menu_tracking).performClick();
        TrackingFragment tracking = shown(main, TrackingFragment.class);
        waitFor("the first poll", () -> tracking.busMarker != null);
        assertEquals(new LatLng(28.6001, 77.3502), tracking.myLocationMarker.getPosition());
    }

    @Test
    public void theMessagesFragmentListsTheMessagesAndKeepsACopy() {
        MainActivity main = main(PARENT);
        main.findViewById(R.id.menu_message).performClick();
        MessagesFragment messages = shown(main, MessagesFragment.class);
        // Waits until both an adapter and all three rows are present.
        waitFor("the messages", () -> messages.listView.getAdapter() != null && messages.listView.getCount() == 3);
        assertEquals("Principal", text(messages.listView.getAdapter().getView(2, null, messages.listView), R.id.txt_message_sent_by));
        assertNotNull(Util.readObject(JsonObject.class, app, "messages", null));

        // An empty messages array shows the no-data view.
        messages.updateMessage(Util.convert("{\"messages\":[]}", JsonObject.class));
        assertEquals(View.VISIBLE, messages.getView().findViewById(R.id.linearDataNotFound).getVisibility());
    }

    @Test
    public void theSettingsFragmentSetsTheMapTypeAndMuteAndLogsOut() {
        MainActivity main = main(PARENT);
        main.findViewById(R.id.menu_settings).performClick();
        SettingsFragment settings = shown(main, SettingsFragment.class);
        // the dashboard fragment has stopped: a child switch no longer reaches it
        ((Spinner) main.findViewById(R.id.vehicles_listing_spinner)).setSelection(1);
        // Idling runs anything the selection posted before the settings checks begin.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        settings.getView().findViewById(R.id.map).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.map_view_rg)).check(R.id.normal_rb);
        assertEquals(Constants.MapType.NORMAL, Util.getMapType(app));
        assertFalse(dialog.isShowing());

        ((SwitchCompat) settings.getView().findViewById(R.id.switch_alert)).setChecked(true);
        // Turning the switch on stores 1 under mute_notifications and toasts a confirmation.
        assertEquals(1, Util.readInteger(app, "mute_notifications", 0));
        assertEquals("Successfully Updated", toast());

        settings.getView().findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        // Logout starts the login screen and clears the stored login.
        assertFalse(Util.isLoggedIn(app));
    }

    @Test
    public void theProfileFragmentIgnoresAnEarlyUpdateAndLoadsAfterAnEarlyRefresh() {
        MainActivity main = main(PARENT);
        main.findViewById(R.id.menu_settings).performClick();
        shown(main, SettingsFragment.class).getView().findViewById(R.id.profile).performClick();
        ProfileFragment profile;
        // the server answers once the form has been sent and another child chosen
        synchronized (india) {
            profile = shown(main, ProfileFragment.class);
            View form = profile.getView();
            ((EditText) form.findViewById(R.id.txt_name)).setText("Aarav K Sharma");
            ((EditText) form.findViewById(R.id.txt_father_name)).setText("Rohit Sharma");
            ((EditText) form.findViewById(R.id.txt_mobileno)).setText(PARENT);
            // The update is sent for the first child, and then the spinner picks the second.
            // idleFor(100 ms) runs posted work while the answers are still held.
            form.findViewById(R.id.update_btn).performClick();
            ((Spinner) main.findViewById(R.id.vehicles_listing_spinner)).setSelection(1);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // Once the block ends, the held answers arrive, and the profile still finishes loading.
        waitFor("the student and the school's lists", () -> profile.batch != null);
        // The first child's name on the server stays "Aarav Sharma" and not the form's "Aarav K
        // Sharma". The update sent before loading finished was ignored.
        assertEquals("Aarav Sharma", india.child(PARENT, 0).get("name").getAsString());

        // an update answered after the profile was left
        synchronized (india) {
            ((EditText) profile.getView().findViewById(R.id.txt_name)).setText("Diya K Sharma");
            profile.getView().findViewById(R.id.update_btn).performClick();
            main.onBackPressed();
            shown(main, SettingsFragment.class);
        }
        // Index 1 is the second child selected earlier. This update is applied on the server even
        // though the profile was left before its answer came.
        waitFor("the update", () -> "Diya K Sharma".equals(india.child(PARENT, 1).get("name").getAsString()));
    }

    @Test
    @Config(shadows = AppTestCase.FileImageDecoder.class)
    public void theProfileFragmentOpensFromSettingsAndSavesTheFormAndThePhoto() throws Exception {
        // Camera and storage permissions are granted before the photo flow asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers MediaScanner as the MediaStore provider for the picked and cropped files.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        MainActivity main = main(PARENT);
        main.findViewById(R.id.menu_settings).performClick();
        shown(main, SettingsFragment.class).getView().findViewById(R.id.profile).performClick();
        ProfileFragment profile = shown(main, ProfileFragment.class);
        // Opening the profile adds one back-stack entry, so pressing back returns to settings, as
        // the earlier test relies on.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        waitFor("the student and the school's lists", () -> profile.batch != null);
        View form = profile.getView();
        assertEquals("Aarav Sharma", ((EditText) form.findViewById(R.id.txt_name)).getText().toString());
        // Batch position 1 is chosen from the loaded student data.
        assertEquals(1, ((Spinner) form.findViewById(R.id.batch_spinner)).getSelectedItemPosition());

        ((EditText) form.findViewById(R.id.txt_mobileno)).setText("");
        form.findViewById(R.id.update_btn).performClick();
        // An empty mobile number sets an error on the field. The next click with a number then
        // sends the update.
        assertEquals("Enter Mobile No.", ((EditText) form.findViewById(R.id.txt_mobileno)).getError().toString());
        ((EditText) form.findViewById(R.id.txt_mobileno)).setText("9876500000");
        form.findViewById(R.id.update_btn).performClick();
        waitFor("the update", () -> "Profile updated successfully".equals(toast()));
        assertEquals("9876500000", india.child(PARENT, 0).get("mobile_number").getAsString());

        // without a folder for the camera's shot the picker still opens
        java.nio.file.Path folder = blockPhotoFolder();
        form.findViewById(R.id.edit_profile_photo).performClick();
        assertEquals(Intent.ACTION_CHOOSER, started(main).getAction());
        // The blocked path is deleted so the next click can create the camera's file.
        Files.delete(folder);

        File picked = new File(app.getCacheDir(), "picked.png");
        // Copies the app's logo into the cache to act as the picked image.
        Files.write(picked.toPath(), Files.readAllBytes(new File("src/main/res/drawable/logo.png").toPath()));
        form.findViewById(R.id.edit_profile_photo).performClick();
        Intent chooser = started(main);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the picker result, a crop intent is started whose EXTRA_OUTPUT names the file for
        // the crop. The test writes that file itself.
        Intent crop = started(main);
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picked.toPath(), new File(cropped.getPath()).toPath());
        // Returning the crop result with that Uri starts the upload, which stores image_path on
        // the server's child.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        waitFor("the upload", () -> india.child(PARENT, 0).has("image_path"));
        waitFor("the upload's answer", () -> "Image uploaded successfully".equals(toast()));
    }
}
