/*
 * Checks the tab screens reached after a real login: the attendance calendar and its monthly
 * counts, the message list and its offline copy, the settings actions, and the profile form with
 * its update and photo upload. totals() recomputes the expected present, absent and leave counts
 * from the same array the screen holds, so the checks follow whatever the server returns for the
 * current month. Most tests wait on a field the activity fills when its request returns; one holds
 * the india lock while filling the form.
 */
package com.veltarel.school.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.CaldroidFragment;
import com.veltarel.school.AppTestCase;
import com.veltarel.school.R;
import com.veltarel.school.model.Attendance;
import com.veltarel.school.model.Profile;
import com.veltarel.school.util.Constants;
import com.veltarel.school.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import hirondelle.date4j.DateTime;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Attendance, messages, settings and the profile after a real login, through the bottom navigation.
 */
public class TabJobsTest extends AppTestCase {

    /**
     * The P, A and L counts among the entries of this month.
     */
    private static int[] totals(Attendance[] attendances, LocalDate month) {
        // totals[0], [1] and [2] count P, A and L, found by indexOf in "PAL"; any other letter
        // gives -1 and is skipped. An entry counts only if its ISO date falls in the same month as
        // `month`, compared by first day; for example, three entries in the same month with
        // statuses P, P, A give {2, 1, 0}.
        int[] totals = new int[3];
        for (Attendance attendance : attendances) {
            if (LocalDate.parse(attendance.getDate()).withDayOfMonth(1).equals(month.withDayOfMonth(1))) {
                int index = "PAL".indexOf(attendance.getStatus());
                if (index >= 0) {
                    totals[index]++;
                }
            }
        }
        return totals;
    }

    private static void assertTotals(AttendanceActivity screen, int[] totals) {
        // Each count is shown as a plain integer, so String.valueOf of the expected total must
        // match the text exactly.
        assertEquals(String.valueOf(totals[0]), text(screen.getWindow().getDecorView(), R.id.present_count_text));
        assertEquals(String.valueOf(totals[1]), text(screen.getWindow().getDecorView(), R.id.absent_count_text));
        assertEquals(String.valueOf(totals[2]), text(screen.getWindow().getDecorView(), R.id.leave_count_text));
    }

    private static CaldroidFragment calendar(AttendanceActivity attendance) {
        // The Caldroid calendar sits in the content_frame container.
        return (CaldroidFragment) attendance.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void attendanceColoursTheMonthAndCountsItAgainForAnotherMonth() {
        DashboardActivity dashboard = login(PARENT);
        click(dashboard, R.id.menu_attendance);
        AttendanceActivity attendance = next(dashboard, AttendanceActivity.class);
        waitFor("the attendance", () -> attendance.attendances != null);
        Attendance[] list = attendance.attendances;
        // The server returns 30 attendance entries for the first child.
        assertEquals(30, list.length);

        LocalDate today = LocalDate.now();
        assertTotals(attendance, totals(list, today));
        Map<DateTime, Drawable> backgrounds = calendar(attendance).getBackgroundForDateTimeMap();
        Map<String, Drawable> byStatus = new HashMap<>();
        for (Attendance day : list) {
            // Only days in the current month are looked up, as those are the days the calendar
            // colours on first display.
            if (LocalDate.parse(day.getDate()).getMonth() == today.getMonth()) {
                Drawable background = backgrounds.get(CalendarHelper.convertDateToDateTime(Util.convertToDate(day.getDate())));
                assertNotNull(day.getDate(), background);
                // The first day of each status records that status's drawable; every later day
                // with that status must share the very same object, and P must differ from A.
                byStatus.putIfAbsent(day.getStatus(), background);
                assertSame(byStatus.get(day.getStatus()), background);
            }
        }
        assertNotEquals(byStatus.get("P"), byStatus.get("A"));

        calendar(attendance).prevMonth();
        // Idling the main looper runs the month change; the same array instance proves nothing was
        // fetched again, only recounted for the previous month.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(list, attendance.attendances);
        assertTotals(attendance, totals(list, today.minusMonths(1)));
    }

    @Test
    public void messagesListTheSchoolsMessagesAndKeepACopyForLater() {
        DashboardActivity dashboard = login(PARENT);
        click(dashboard, R.id.menu_message);
        MessageActivity messages = next(dashboard, MessageActivity.class);
        // Three messages are expected, with row 0 the newest.
        waitFor("the messages", () -> messages.listView.getAdapter() != null && messages.listView.getCount() == 3);
        View newest = messages.listView.getAdapter().getView(0, null, messages.listView);
        // The date is split into day, month abbreviation and year across three views.
        assertEquals("14", text(newest, R.id.txt_message_date));
        assertEquals("Dec", text(newest, R.id.txt_message_month));
        assertEquals("2026", text(newest, R.id.txt_message_year));
        assertEquals("Transport", text(newest, R.id.txt_message_sent_by));
        assertEquals("Bus 2 will run 10 minutes late tomorrow.", text(newest, R.id.txt_message));
        // The answer is also stored under the key "messages" for offline use.
        assertNotNull(Util.readObject(JsonObject.class, app, "messages", null));

        // offline, the stored copy shows and a snackbar says why nothing new comes
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A fresh screen started offline fills its three rows from the stored copy.
        MessageActivity offline = start(new Intent(app, MessageActivity.class));
        assertEquals(3, offline.listView.getCount());
        waitFor("the snackbar", () -> findText(offline.getWindow().getDecorView(), "No Internet Connection"));

        // An empty messages array swaps the list for the not-found view.
        offline.updateMessage(Util.convert("{\"messages\":[]}", JsonObject.class));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.linearDataNotFound).getVisibility());
        assertEquals(View.GONE, offline.listView.getVisibility());
    }

    @Test
    public void settingsChooseTheMapTypeMuteTheAlertsOpenTheProfileAndLogOut() {
        DashboardActivity dashboard = login(PARENT);
        click(dashboard, R.id.menu_settings);
        SettingsActivity settings = next(dashboard, SettingsActivity.class);

        click(settings, R.id.map);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup types = dialog.findViewById(R.id.map_view_rg);
        // Grayscale is the checked type before any choice.
        assertEquals(R.id.grayscale_rb, types.getCheckedRadioButtonId());
        // Checking a radio button applies the type at once and closes the dialog, with no separate
        // confirm.
        types.check(R.id.satellite_rb);
        assertEquals(Constants.MapType.SATELITE, Util.getMapType(app));
        assertTrue(!dialog.isShowing());
        click(settings, R.id.menu_home);
        DashboardActivity satellite = next(settings, DashboardActivity.class);
        // The new dashboard's map takes the stored satellite type once created.
        waitFor("the map", () -> satellite.gMap != null);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, satellite.gMap.mapType);

        ((SwitchCompat) settings.findViewById(R.id.switch_alert)).setChecked(true);
        // Switching alerts on stores mute 1 locally at once, then sends it to the server.
        assertEquals(1, Util.readInteger(app, "mute_notifications", 0));
        assertEquals("Successfully Updated", toast());
        waitFor("the mute to reach the server", () -> india.child(PARENT, 0).get("mute").getAsInt() == 1);

        click(settings, R.id.profile);
        next(settings, ProfileActivity.class);

        // Logout clears the login and resets the map type to grayscale.
        click(settings, R.id.logout);
        Intent login = started(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(!Util.isLoggedIn(app));
        assertEquals(Constants.MapType.GRAYSCALE, Util.getMapType(app));
    }

    private ProfileActivity loadedProfile() {
        // batch is set only after the student and the school's lists have loaded, so the form is
        // complete when this returns.
        login(PARENT);
        ProfileActivity profile = start(new Intent(app, ProfileActivity.class));
        waitFor("the student and the school's lists", () -> profile.batch != null);
        return profile;
    }

    @Test
    public void theProfileIsFilledAndPreselectedAndItsUpdateIsSaved() {
        ProfileActivity profile = loadedProfile();
        assertEquals("Aarav Sharma", ((EditText) profile.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("A-101", ((EditText) profile.findViewById(R.id.txt_admno)).getText().toString());
        // Course position 0 and batch position 1, batch id 2, are preselected from the student's
        // stored values.
        assertEquals(0, ((Spinner) profile.findViewById(R.id.courses_spinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) profile.findViewById(R.id.batch_spinner)).getSelectedItemPosition());
        assertEquals(2, profile.batch.getId());

        // A single space counts as an empty father's name, so the field is trimmed before the
        // check.
        type(profile, R.id.txt_father_name, " ");
        click(profile, R.id.update_btn);
        assertEquals("Enter Father Name", ((EditText) profile.findViewById(R.id.txt_father_name)).getError().toString());

        type(profile, R.id.txt_father_name, "Rohit K Sharma");
        type(profile, R.id.txt_name, "Aarav K Sharma");
        click(profile, R.id.update_btn);
        waitFor("the update", () -> "Profile updated successfully".equals(toast()));
        // Only the first stored profile changes; the second child's stays as it was.
        Profile[] stored = Util.readObject(Profile[].class, app, Constants.App.PROFILES, null);
        assertEquals("Aarav K Sharma", stored[0].getName());
        assertEquals("Rohit K Sharma", stored[0].getFather_name());
        assertEquals("Diya Sharma", stored[1].getName());
    }

    @Test
    public void anUpdateTappedBeforeTheProfileHasLoadedSendsNothing() {
        login(PARENT);
        ProfileActivity profile;
        // the server answers once the form has been sent
        synchronized (india) {
            profile = start(new Intent(app, ProfileActivity.class));
            type(profile, R.id.txt_name, "Aarav K Sharma");
            type(profile, R.id.txt_father_name, "Rohit Sharma");
            type(profile, R.id.txt_mobileno, PARENT);
            click(profile, R.id.update_btn);
        }
        // After the lock is released loading finishes, and the server's name is still the old one,
        // so the early tap sent nothing.
        waitFor("the student and the school's lists", () -> profile.batch != null);
        assertEquals("Aarav Sharma", india.child(PARENT, 0).get("name").getAsString());
    }

    @Test
    @Config(shadows = AppTestCase.FileImageDecoder.class)
    public void aPickedPhotoIsCroppedSquareUploadedAndShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ProfileActivity profile = loadedProfile();
        File picked = new File(app.getCacheDir(), "picked.png");
        // The app's logo is copied to the cache as the picked image.
        Files.write(picked.toPath(), Files.readAllBytes(new File("src/main/res/drawable/logo.png").toPath()));

        // without a folder for the camera's shot the picker still opens
        java.nio.file.Path folder = blockPhotoFolder();
        click(profile, R.id.edit_profile_photo);
        assertEquals(Intent.ACTION_CHOOSER, started(profile).getAction());
        Files.delete(folder);

        click(profile, R.id.edit_profile_photo);
        Intent chooser = started(profile);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's result carries the picked file's URI.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = started(profile);
        // The crop screen opens on the picked URI with aspect 1 by 1, a square crop.
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), crop.getData());
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.getIntExtra("aspect_y", 0));
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No crop screen runs, so the original bytes are copied to the output URI the app asked
        // for.
        Files.copy(picked.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The upload is done when the first stored profile gains an image path.
        waitFor("the upload", () -> Util.readObject(Profile[].class, app, Constants.App.PROFILES, null)[0].getImage_path() != null);
        assertNotNull(((android.widget.ImageView) profile.findViewById(R.id.profile_photo)).getDrawable());
        String url = Util.readObject(Profile[].class, app, Constants.App.PROFILES, null)[0].getImage_path();
        // Fetching the served URL and comparing byte counts shows the server holds the whole file.
        try (okhttp3.Response served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(picked.length(), served.body().bytes().length);
        }
    }
}
