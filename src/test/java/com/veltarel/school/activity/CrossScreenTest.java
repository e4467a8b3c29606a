/*
 * Drives a logged-in parent account across screens to check four things: the child chosen in the
 * shared spinner carries over between screens, the bottom navigation checks the item of the screen
 * it opened, the device and mute are registered with the server, and push messages become
 * notifications. Tests begin with login(PARENT) or Util.createLogin. Because requests answer on
 * other threads, they then poll with waitFor until the server's JSON (india.child) or the app's
 * stored values change. service() starts whichever manifest service handles a Firebase action, so
 * one helper drives both the token refresh and incoming messages.
 */
package com.veltarel.school.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.veltarel.school.AppTestCase;
import com.veltarel.school.R;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Attendance;
import com.veltarel.school.util.Constants;
import com.veltarel.school.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Switching children, the bottom navigation, push registration and push messages.
 */
public class CrossScreenTest extends AppTestCase {

    /**
     * The dashboard, attendance and tracking screens are all read through this one spinner id,
     * which holds the chosen child.
     */
    private static Spinner children(BaseActivity screen) {
        return screen.findViewById(R.id.vehicles_listing_spinner);
    }

    /** The statuses of the list the screen holds, one letter a day. */
    private static String statuses(AttendanceActivity screen) {
        StringBuilder letters = new StringBuilder();
        Attendance[] shown = screen.attendances;
        // The null check stops the loop on a list that has not arrived yet, so statuses() returns
        // an empty string and waitFor keeps polling instead of throwing.
        for (int i = 0; shown != null && i < shown.length; i++) {
            letters.append(shown[i].getStatus());
        }
        return letters.toString();
    }

    @Test
    public void choosingAnotherChildMakesItsTokenActiveAndReloadsTheScreen() {
        DashboardActivity dashboard = login(PARENT);
        // Waiting for the first child's bus name ensures the dashboard's first load is done before
        // the spinner is inspected.
        waitFor("the first child's bus", () -> "Bus 1".equals(text(dashboard.getWindow().getDecorView(), R.id.txt_bus_name)));
        Spinner spinner = children(dashboard);
        assertEquals(2, spinner.getCount());
        // getView(1, ...) renders the second row straight from the adapter, checking the row
        // layout without opening the drop-down.
        View shown = spinner.getAdapter().getView(1, null, spinner);
        assertEquals("Diya Sharma", text(shown, R.id.txt_name));
        assertEquals("Class 3 - A", text(shown, R.id.txt_class));
        assertEquals("Veltarel Public School", text(shown, R.id.txt_school_name));

        // no answer for the first child is still to come
        waitForCalls();
        // Selecting index 1 switches the child; the check after the wait shows the active API
        // token moved to profiles[1], which later requests send.
        spinner.setSelection(1);
        waitFor("the second child's bus", () -> "Bus 2".equals(text(dashboard.getWindow().getDecorView(), R.id.txt_bus_name)));
        assertEquals(dashboard.profiles[1].getApi_token(), Util.getApiToken(app));

        click(dashboard, R.id.menu_attendance);
        AttendanceActivity attendance = next(dashboard, AttendanceActivity.class);
        // The attendance screen opens with the dashboard's choice, position 1, still selected.
        assertEquals(1, children(attendance).getSelectedItemPosition());
        // The expected string is the server's record for that child, one letter a day, so it
        // matches statuses() only once the second child's list has loaded.
        waitFor("the second child's attendance", () -> statuses(attendance).equals(india.child(PARENT, 1).get("attendance").getAsString()));
        children(attendance).setSelection(0);
        waitFor("the first child's attendance", () -> statuses(attendance).equals(india.child(PARENT, 0).get("attendance").getAsString()));

        click(attendance, R.id.menu_tracking);
        TrackingActivity tracking = next(attendance, TrackingActivity.class);
        // busMarker being set marks the end of the first tracking poll, after which the bus name
        // is the first child's.
        waitFor("the first poll", () -> tracking.busMarker != null);
        assertEquals("Bus 1", text(tracking.getWindow().getDecorView(), R.id.txt_bus_name));
        children(tracking).setSelection(1);
        waitFor("the second child's bus", () -> "Bus 2".equals(text(tracking.getWindow().getDecorView(), R.id.txt_bus_name)));
        // After the child switch the route line holds no points, so the second bus's track does
        // not continue the first one's.
        assertTrue(tracking.line.getPoints().isEmpty());
    }

    @Test
    public void theBottomNavigationOpensEachScreenWithItsItemChecked() {
        DashboardActivity dashboard = login(PARENT);
        // items and screens are parallel arrays: items[i] must open screens[i], and every click is
        // made from the same dashboard.
        int[] items = {R.id.menu_home, R.id.menu_attendance, R.id.menu_tracking, R.id.menu_message, R.id.menu_settings};
        Class<?>[] screens = {DashboardActivity.class, AttendanceActivity.class, TrackingActivity.class,
                MessageActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            click(dashboard, items[i]);
            // asSubclass narrows each Class<?> to a BaseActivity type and throws
            // ClassCastException if an entry is not one.
            BaseActivity screen = (BaseActivity) next(dashboard, screens[i].asSubclass(BaseActivity.class));
            BottomNavigationView navigation = screen.findViewById(R.id.navigation);
            assertTrue(screens[i].getSimpleName(), navigation.getMenu().findItem(items[i]).isChecked());
        }
    }

    /**
     * Resolves the action against the app's own package, requires exactly one declared service,
     * then builds it with Robolectric, runs onCreate and one onStartCommand and returns it; zero
     * or two matches fail the assert named by the action.
     */
    private Service service(String action, Bundle extras) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        List<ResolveInfo> declared = app.getPackageManager().queryIntentServices(intent, 0);
        assertEquals(action, 1, declared.size());
        intent.setClassName(app, declared.get(0).serviceInfo.name);
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            // Loading the class by the manifest's name ties the test to what is declared; a name
            // that cannot be loaded becomes a test failure.
            Class<? extends Service> type = Class.forName(declared.get(0).serviceInfo.name).asSubclass(Service.class);
            // startCommand(0, 1) passes flags 0 and start id 1, delivering the intent and its
            // extras once.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theDeviceItsPushTokenAndTheMuteAreRegisteredAfterLoginSwitchAndTokenRefresh() throws Exception {
        DashboardActivity dashboard = login(PARENT);
        // The devices map reaching size 1 shows exactly one registration arrived for the first
        // child after login.
        waitFor("the first child's device", () -> india.child(PARENT, 0).getAsJsonObject("devices").size() == 1);
        // The single device entry's value holds the posted form fields keyed by their field names.
        JsonObject device = india.child(PARENT, 0).getAsJsonObject("devices").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.get("fcm_token").getAsString());
        assertEquals("ANDROID", device.get("device[platform]").getAsString());
        assertEquals("5", device.get("version_code").getAsString());
        assertTrue(device.has("device[model]"));
        // The default -1 never matches, so the wait ends only once the server's mute, 0 here, has
        // been stored on the phone.
        waitFor("the server's mute", () -> Util.readInteger(app, Constants.App.MUTE_NOTIFICATIONS, -1) == 0);

        // Switching child must register the device again, now under the second child's token.
        children(dashboard).setSelection(1);
        waitFor("the second child's device", () -> india.child(PARENT, 1).getAsJsonObject("devices").size() == 1);

        // muted from another phone; the token refresh sends this phone's value again
        waitForTimers();
        muteElsewhere(Util.getApiToken(app));
        // The server now holds mute 1 for the second child, which the refresh below must overwrite
        // with this phone's 0.
        assertEquals(1, india.child(PARENT, 1).get("mute").getAsInt());
        // Starting the service declared for INSTANCE_ID_EVENT runs the app's token-refresh
        // handling, which posts the device again with the stored mute.
        service("com.google.firebase.INSTANCE_ID_EVENT", null);
        waitFor("the device sent on the token refresh", () -> india.child(PARENT, 1).get("mute").getAsInt() == 0);
    }

    @Test
    public void withNoStoredMuteTheServersValueIsKeptAndStored() throws Exception {
        // Nothing about mute is stored on the phone here: the login happens elsewhere and only its
        // token is saved locally.
        String token = loginElsewhere(PARENT);
        muteElsewhere(token);
        // Without the login screen, the base URL and the API client are set directly, both to the
        // same configured server.
        Util.setBaseUrl(app.getString(R.string.base_url), app);
        ServiceLoader.recreate(app, app.getString(R.string.base_url));
        Util.createLogin(app, token);

        // With no local mute stored, the device post keeps the server's 1 rather than sending a
        // value, and the app stores that 1, as the two checks show.
        Util.hitFcm(app, token, FirebaseInstanceId.getInstance().getToken());
        waitFor("the server's mute", () -> Util.readInteger(app, Constants.App.MUTE_NOTIFICATIONS, -1) == 1);
        assertEquals(1, india.child(PARENT, 0).get("mute").getAsInt());
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Returns the last posted notification, or null when none was posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private Notification push(Bundle message) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means a null result proves this message posted nothing, rather than
        // returning a notification left by an earlier push.
        manager.cancelAll();
        service("com.google.firebase.MESSAGING_EVENT", message);
        return shown();
    }

    private static Bundle message(String... keysAndValues) {
        Bundle message = new Bundle();
        // Arguments are read in pairs as key, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return message;
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null", so the asserts fail with a
        // readable value instead of an exception.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String body(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushMessagesBecomeNotificationsOnlyWhileLoggedIn() {
        Bundle data = message("title", "Bus 1 is near", "body", "Arriving at Sector 62 in 5 minutes");
        // Before any login the same data posts no notification.
        assertEquals(null, push(data));

        Util.createLogin(app, "token");
        Notification notification = push(data);
        assertEquals("Bus 1 is near", title(notification));
        assertEquals("Arriving at Sector 62 in 5 minutes", body(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());

        // A message with neither title nor body gets the fixed texts checked below.
        Notification fallback = push(message("kind", "location"));
        assertEquals("Vehicle", title(fallback));
        assertEquals("Vehicle Message", body(fallback));

        // Keys named by RemoteMessage's notification constants are read as well as the plain title
        // and body keys.
        Notification plain = push(message(RemoteMessage.NOTIFICATION_TITLE, "Holiday", RemoteMessage.NOTIFICATION_BODY, "School is closed on Friday"));
        assertEquals("Holiday", title(plain));
        assertEquals("School is closed on Friday", body(plain));
        assertEquals(LoginActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
        // With only a body, the title falls back to "Notification".
        assertEquals("Notification", title(push(message(RemoteMessage.NOTIFICATION_BODY, "Fees are due"))));
    }
}
