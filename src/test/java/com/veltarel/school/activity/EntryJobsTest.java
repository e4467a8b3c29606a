/*
 * Walks the entry flows from a fresh launch, one per test. Choosing a country switches the API
 * base URL; an OTP is requested and confirmed; a school code opens registration; a child is
 * registered; and a token the server drops ends the session. Each test follows screens with
 * next(), which returns the activity started by the previous one. Server answers arrive on other
 * threads, so checks that depend on them poll with waitFor. Local validation, such as field errors
 * and the first toast, is checked straight after the click because it happens before any request.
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
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltarel.school.AppTestCase;
import com.veltarel.school.R;
import com.veltarel.school.adapter.CountryAdapter;
import com.veltarel.school.model.Profile;
import com.veltarel.school.model.School;
import com.veltarel.school.util.Constants;
import com.veltarel.school.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/**
 * Start, server by country, OTP login, school code, registration and the expired session, each
 * from the app's start against the server stand-in.
 */
public class EntryJobsTest extends AppTestCase {

    @Test
    public void eachCountryPointsTheApiAtItsServer() {
        LoginActivity login = launch();
        Spinner countries = login.findViewById(R.id.credentailsDeviceSpinner);
        // Position 2 of the country spinner is Canada here; the wait holds until the stored base
        // URL equals Canada's configured URL.
        countries.setSelection(2);
        waitFor("Canada's server", () -> app.getString(R.string.base_url_canada).equals(Util.getBaseUrl(app)));
        type(login, R.id.login_mobile, PARENT);
        click(login, R.id.login_button);
        next(login, OtpVerificationActivity.class);
        // The OTP reaching `other` and not `india` proves the request followed the switched base
        // URL.
        assertNotNull(lastOtp(other, PARENT));
        assertNull(lastOtp(india, PARENT));

        countries.setSelection(0);
        waitFor("India's server", () -> app.getString(R.string.base_url).equals(Util.getBaseUrl(app)));
        // A CountryAdapter over the single name "Zimbabwe" renders "+263", showing the dialling
        // code follows the country name, not the spinner position.
        View zimbabwe = new CountryAdapter(login, new String[]{"Zimbabwe"}, true).getView(0, null, countries);
        assertEquals("+263", text(zimbabwe, R.id.tv_tinted_spinner));
    }

    @Test
    public void requestingAnOtpChecksTheNumberAndTheServersAnswer() {
        LoginActivity login = launch();
        // Five digits fail the app's own check, so the toast appears without a request.
        type(login, R.id.login_mobile, "98765");
        click(login, R.id.login_button);
        assertEquals("Please enter a valid mobile number", toast());

        // A well-formed number the server does not know is refused by the server, and no OTP
        // screen starts.
        type(login, R.id.login_mobile, "9000000000");
        click(login, R.id.login_button);
        waitFor("the server's refusal", () -> "This mobile number is not registered with the school".equals(toast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.login_mobile, PARENT);
        click(login, R.id.login_button);
        OtpVerificationActivity otp = next(login, OtpVerificationActivity.class);
        // The number reaches the OTP screen as the "mobile_no" extra.
        assertEquals(PARENT, otp.getIntent().getStringExtra("mobile_no"));
    }

    @Test
    public void theOtpLogsInAndOpensTheDashboardOnAClearedTask() {
        LoginActivity login = launch();
        type(login, R.id.login_mobile, PARENT);
        click(login, R.id.login_button);
        OtpVerificationActivity otp = next(login, OtpVerificationActivity.class);
        // The first OTP is kept to prove the resend issues a different one.
        String first = lastOtp(india, PARENT);

        click(otp, R.id.login_confirm);
        // An empty OTP is refused before any request.
        assertEquals("Please enter OTP", toast());
        type(otp, R.id.login_otp, "12");
        click(otp, R.id.login_confirm);
        waitFor("the wrong OTP's answer", () -> "Invalid OTP".equals(toast()));
        assertFalse(Util.isLoggedIn(app));

        click(otp, R.id.txt_resend_code);
        // Each OTP sent adds one entry to india.outbox, so size 2 means the resend arrived.
        waitFor("a new OTP", () -> india.outbox.size() == 2);
        assertNotEquals(first, lastOtp(india, PARENT));
        type(otp, R.id.login_otp, lastOtp(india, PARENT));
        click(otp, R.id.login_confirm);
        waitFor("the login", () -> Util.isLoggedIn(app));
        Intent dashboard = shadowOf(otp).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK | CLEAR_TASK; the cleared task means back from the
        // dashboard cannot return to the login screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags());

        // Login stores every child's profile in order, and the first child's token becomes the
        // active one.
        Profile[] profiles = Util.readObject(Profile[].class, app, Constants.App.PROFILES, null);
        assertEquals(2, profiles.length);
        assertEquals("Aarav Sharma", profiles[0].getName());
        assertEquals("Diya Sharma", profiles[1].getName());
        assertEquals(profiles[0].getApi_token(), Util.getApiToken(app));
    }

    @Test
    public void theSchoolCodeOpensRegistrationForThatSchool() {
        LoginActivity login = launch();
        click(login, R.id.register);
        CodeVerificationActivity code = next(login, CodeVerificationActivity.class);

        // An empty code is flagged on the field itself, without a request.
        click(code, R.id.verify_button);
        assertEquals("Enter School Code", ((EditText) code.findViewById(R.id.txt_code)).getError().toString());

        type(code, R.id.txt_code, "NOSUCH");
        click(code, R.id.verify_button);
        waitFor("the refusal", () -> "Invalid School Code".equals(toast()));
        // The dialog shown while the code was checked is closed again after a refusal, as after
        // success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(code, R.id.txt_code, "VPS2026");
        click(code, R.id.verify_button);
        RegisterActivity register = next(code, RegisterActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Veltarel Public School", ((TextView) register.findViewById(R.id.txt_school_name)).getText().toString());
        Spinner courses = register.findViewById(R.id.courses_spinner);
        // The course spinner holds three entries, and position 2 is "Class 3".
        assertEquals(3, courses.getCount());
        assertEquals("Class 3", ((School.Course) courses.getItemAtPosition(2)).getName());
    }

    @Test
    public void registeringAChildSignsUpWithTheOtpAndOpensItsDashboard() {
        // The phone-state permission is granted before launch so it is already held when
        // registration runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = launch();
        click(login, R.id.register);
        CodeVerificationActivity code = next(login, CodeVerificationActivity.class);
        type(code, R.id.txt_code, "VPS2026");
        click(code, R.id.verify_button);
        RegisterActivity register = next(code, RegisterActivity.class);

        Spinner courses = register.findViewById(R.id.courses_spinner);
        Spinner batches = register.findViewById(R.id.batch_spinner);
        courses.setSelection(2);
        // Choosing course position 2 loads its batches; the wait needs both two batches and the
        // activity's course id 3.
        waitFor("Class 3's batches", () -> batches.getCount() == 2 && register.course.getId() == 3);
        batches.setSelection(1);
        waitFor("batch B", () -> register.batch != null && register.batch.getId() == 5);

        // Each click flags only the first empty required field, in the order name, father name,
        // mobile, and nothing starts until all three are filled.
        click(register, R.id.register_btn);
        assertEquals("Enter Name", ((EditText) register.findViewById(R.id.txt_name)).getError().toString());
        type(register, R.id.txt_name, "Ira Sharma");
        click(register, R.id.register_btn);
        assertEquals("Enter Father Name", ((EditText) register.findViewById(R.id.txt_father_name)).getError().toString());
        type(register, R.id.txt_father_name, "Rohit Sharma");
        click(register, R.id.register_btn);
        assertEquals("Enter Mobile No.", ((EditText) register.findViewById(R.id.txt_mobileno)).getError().toString());
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.txt_mobileno, PARENT);
        click(register, R.id.register_btn);
        SignUpOTPActivity otp = next(register, SignUpOTPActivity.class);
        // Resending on the sign-up screen yields a second OTP, and the latest one is the one
        // accepted.
        click(otp, R.id.txt_resend_code);
        waitFor("a second OTP", () -> india.outbox.size() == 2);
        type(otp, R.id.login_otp, lastOtp(india, PARENT));
        click(otp, R.id.login_confirm);
        DashboardActivity dashboard = next(otp, DashboardActivity.class);

        // The new child is appended as the third profile, its token becomes active and the
        // dashboard's spinner selects position 2.
        Profile[] profiles = Util.readObject(Profile[].class, app, Constants.App.PROFILES, null);
        assertEquals(3, profiles.length);
        assertEquals("Ira Sharma", profiles[2].getName());
        assertEquals("Class 3", profiles[2].getCourse_name());
        assertEquals("B", profiles[2].getBatch_name());
        assertEquals(profiles[2].getApi_token(), Util.getApiToken(app));
        assertEquals(2, ((Spinner) dashboard.findViewById(R.id.vehicles_listing_spinner)).getSelectedItemPosition());
        // the new child has no bus yet, so its dashboard opens the transport chooser
        next(dashboard, TransportChooserActivity.class);
    }

    @Test
    public void aTokenTheServerNoLongerKnowsRestartsAtLogin() throws Exception {
        DashboardActivity dashboard = login(PARENT);
        waitFor("the dashboard", () -> dashboard.dashboard != null);

        // the same number logs in on another phone
        loginElsewhere(PARENT);
        // Clearing the recorded started activities makes started() below return only the restart
        // caused by the refused request.
        forgetStarted(dashboard);

        // Calling getDashboard directly sends a request with the token the server no longer knows;
        // handling the refusal restarts at login, logs out and deletes the stored profiles.
        dashboard.getDashboard();
        Intent restart = started(dashboard);
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // Only the CLEAR_TASK bit is required here, so other flags may be set alongside it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Util.isLoggedIn(app));
        assertNull(Util.readObject(Profile[].class, app, Constants.App.PROFILES, null));
    }
}
