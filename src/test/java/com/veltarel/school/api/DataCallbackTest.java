/*
 * Tests how DataCallback routes Retrofit responses and call failures. Each overridden hook appends
 * a word to a shared string, so a test can assert which hooks ran and in what order. Each test
 * builds fresh anonymous callbacks over one Robolectric activity and feeds them bodies parsed from
 * JSON, error responses or exceptions. It then checks the intents started, the latest toast and
 * the stored login.
 */
package com.veltarel.school.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.veltarel.school.activity.LoginActivity;
import com.veltarel.school.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class DataCallbackTest {

    private Activity activity;
    /**
     * This gathers the hook words from every callback built in one test. JUnit makes a new
     * instance for each test method, so it starts empty each time.
     */
    private String outcome = "";

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Both flags go straight to the DataCallback constructor. The tests show that handleLogin
     * false makes code 101 toast instead of opening login, and that showNoInternetMessage decides
     * whether a failed call toasts.
     */
    private DataCallback<JsonObject> callback(boolean handleLogin, boolean showNoInternetMessage) {
        return new DataCallback<JsonObject>(activity, handleLogin, showNoInternetMessage) {
            @Override
            protected void success(Response<JsonObject> response) {
                outcome += "success ";
            }

            @Override
            protected void failure(Response<JsonObject> response) {
                outcome += "failure ";
            }

            @Override
            protected void failure(Throwable t) {
                outcome += "thrown ";
            }

            // This is overridden so the tests can see it run; in the code-101 test it is recorded
            // once for each callback.
            @Override
            public void clearLoader() {
                outcome += "clearLoader ";
            }
        };
    }

    /**
     * Wraps the parsed JSON in a success response, so onResponse gets a body instead of an error
     * response.
     */
    private static Response<JsonObject> body(String json) {
        return Response.success(Util.convert(json, JsonObject.class));
    }

    @Test
    public void aBodyIsASuccessUnlessItsErrorFlagIsSet() {
        // The first two bodies have no error flag or set it false, and both go to success. The
        // third sets error true with a code other than 101 and goes to failure(Response).
        callback(true, true).onResponse(null, body("{\"status\":1}"));
        callback(true, true).onResponse(null, body("{\"error\":false}"));
        callback(true, true).onResponse(null, body("{\"error\":true,\"code\":7}"));
        assertEquals("success success failure ", outcome);
    }

    @Test
    public void errorCode101OpensLoginOrToastsWhereTheCallerAsksForNoLogin() {
        callback(true, true).onResponse(null, body("{\"error\":true,\"code\":101}"));
        // With handleLogin true, code 101 opens the login screen and shows no toast.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());

        callback(false, true).onResponse(null, body("{\"error\":true,\"code\":101}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Invalid username/password", ShadowToast.getTextOfLatestToast());
        assertEquals("clearLoader clearLoader ", outcome);
    }

    @Test
    public void http401ClearsTheStoredDataAndRestartsAtLogin() {
        Util.createLogin(activity, "token");
        // A 500 error response keeps the stored login and starts nothing. Only the 401 below
        // clears the data.
        callback(false, false).onResponse(null, Response.<JsonObject>error(500, ResponseBody.create(MediaType.parse("application/json"), "{}")));
        assertTrue(Util.isLoggedIn(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        callback(false, false).onResponse(null, Response.<JsonObject>error(401, ResponseBody.create(MediaType.parse("application/json"), "{}")));
        assertFalse(Util.isLoggedIn(activity));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the login intent drops the existing task when login starts.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Both error responses, the 500 and the 401, reach failure(Response).
        assertEquals("failure failure ", outcome);
    }

    @Test
    public void aFailedCallToastsOnlyWhereTheCallerAsks() {
        // Both calls reach failure(Throwable). Only the second one, with showNoInternetMessage
        // true, shows the offline toast.
        callback(true, false).onFailure(null, new IOException("offline"));
        assertNull(ShadowToast.getTextOfLatestToast());
        callback(true, true).onFailure(null, new IOException("offline"));
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals("thrown thrown ", outcome);
    }
}
