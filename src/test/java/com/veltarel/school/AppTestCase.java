package com.veltarel.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veltarel.school.activity.DashboardActivity;
import com.veltarel.school.activity.LoginActivity;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.veltarel.school.activity.OtpVerificationActivity;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import schoolapi.SchoolServer;

/**
 * Runs the app in Robolectric against the school server stand-in, started in this JVM on the
 * ports of @string/base_url (india) and @string/base_url_canada (other).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String PARENT = "9876543210";
    public static final String PARENT_WITHOUT_BUS = "9123456789";

    protected Application app;
    protected SchoolServer india;
    protected SchoolServer other;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<HttpServer> answering = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        india = SchoolServer.start(Uri.parse(app.getString(R.string.base_url)).getPort());
        other = SchoolServer.start(Uri.parse(app.getString(R.string.base_url_canada)).getPort());
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the test
            }
        }
        try {
            // the app's timers (device registration, polling) and calls finish against this
            // test's servers, and no answer is left for the next test
            waitForTimers();
            waitForCalls();
        } finally {
            india.stop();
            other.stop();
            answering.forEach(server -> server.stop(0));
        }
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds, for
     * 10 s at most.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until no timer of the app has a task due (device registration, polling).
     */
    public static void waitForTimers() {
        waitFor("the app's timers", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && t.getState() == Thread.State.TIMED_WAITING));
    }

    /**
     * Waits until none of the app's calls is in flight, and their answers have been handled.
     */
    public static void waitForCalls() {
        waitFor("the app's calls", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("OkHttp http")));
    }

    /**
     * Points the app's API at a server of this test that answers every call with this JSON: an
     * answer of the school's server that the stand-in doesn't give.
     */
    protected void answering(String json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        answering.add(server);
        ServiceLoader.recreate(app, "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts an activity the way the system would for this intent, and keeps it for cleanup.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The controller of an activity this test started, to move it through its lifecycle.
     */
    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError(activity + " was not started by this test");
    }

    /**
     * The app's start: the launcher activity that the manifest names for this package.
     */
    protected LoginActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", intent);
        LoginActivity login = start(intent);
        // the first frames: the country spinner reports its selection
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return login;
    }

    /**
     * Waits until the activity starts another, and returns that intent.
     */
    protected static Intent started(Activity from) {
        Intent[] started = new Intent[1];
        waitFor("an activity to be started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Forgets the activities started so far.
     */
    protected static void forgetStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the queue is shared by all activities
        }
    }

    /**
     * Waits until an activity of this class is started, then starts it. The queue of started
     * activities is shared by all of them, so others started meanwhile are passed over.
     */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName() + " to be started", () -> {
            Intent intent;
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return start(started[0]);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /**
     * The text shown by the TextView with this id in the view.
     */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the activity asked for the call permission, and grants it as the user would.
     */
    protected void grantAskedCallPermission(Activity asker) {
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(asker).getLastRequestedPermission().requestedPermissions);
        forgetStarted(asker);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /**
     * Leaves the camera's photo folder impossible to create (a dangling link stands at its
     * place), and returns the link to delete.
     */
    protected static Path blockPhotoFolder() throws IOException {
        Path folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Passenger Photo").toPath();
        return Files.createSymbolicLink(folder, folder.resolveSibling("gone"));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The OTP in the last SMS that this server sent to the number.
     */
    public static String lastOtp(SchoolServer server, String mobile) {
        String otp = null;
        synchronized (server.outbox) {
            for (String sms : server.outbox) {
                Matcher matcher = Pattern.compile("^" + mobile + ": .*?(\\d{6})").matcher(sms);
                if (matcher.find()) {
                    otp = matcher.group(1);
                }
            }
        }
        return otp;
    }

    /**
     * Logs the parent in on another phone, through the server's API, and returns the first
     * child's token.
     */
    protected String loginElsewhere(String mobile) throws IOException {
        OkHttpClient client = new OkHttpClient();
        String base = app.getString(R.string.base_url);
        client.newCall(new Request.Builder().url(base + "api/parents/otp/send")
                .post(new FormBody.Builder().add("mobile_no", mobile).build()).build()).execute().close();
        try (Response response = client.newCall(new Request.Builder().url(base + "api/parents/authenticate")
                .post(new FormBody.Builder().add("mobile_no", mobile).add("otp", lastOtp(india, mobile))
                        .add("provider", "otp").build()).build()).execute()) {
            return Util.convert(response.body().string(), JsonObject.class).getAsJsonArray("profiles")
                    .get(0).getAsJsonObject().get("api_token").getAsString();
        }
    }

    /**
     * Sets the child's mute on the server from another phone.
     */
    protected void muteElsewhere(String token) throws IOException {
        new OkHttpClient().newCall(new Request.Builder().url(app.getString(R.string.base_url) + "api/parents/fcm")
                .header("Authorization", "Bearer " + token)
                .post(new FormBody.Builder().add("mute", "1").build()).build()).execute().close();
    }

    /**
     * Logs the parent in from the app's start, with the OTP the server sent, and returns the
     * dashboard that opens.
     */
    protected DashboardActivity login(String mobile) {
        LoginActivity login = launch();
        type(login, R.id.login_mobile, mobile);
        click(login, R.id.login_button);
        OtpVerificationActivity otp = next(login, OtpVerificationActivity.class);
        type(otp, R.id.login_otp, lastOtp(india, mobile));
        click(otp, R.id.login_confirm);
        return next(otp, DashboardActivity.class);
    }

    /**
     * Whether a TextView in this view shows the text.
     */
    public static boolean findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The device's media provider, which scans the file that the camera is to write (for an app
     * that targets SDK 28 and hands the camera a file: URI).
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Robolectric's image decoder for SDK 35 without native graphics lacks this file descriptor
     * entry, which ImageView.setImageURI takes for a file: URI; it reads the file as a stream.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) {
            return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
        }
    }
}
