/*
 * Tests Util's stored login, profile list, base URL, response checks, date formatting and quote
 * stripping against the app context from the shared base. Profiles are built as JSON arrays from
 * token and name pairs and read back as Profile[] from Constants.App.PROFILES. This lets each step
 * of an account update be checked against what was stored.
 */
package com.veltarel.school.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veltarel.school.AppTestCase;
import com.veltarel.school.R;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Profile;

import org.junit.Test;

public class UtilTest extends AppTestCase {

    /**
     * Arguments come in pairs, a token and then a name. An odd count would read past the end at i
     * + 1 and throw.
     */
    private static JsonArray profiles(String... tokenAndName) {
        JsonArray profiles = new JsonArray();
        for (int i = 0; i < tokenAndName.length; i += 2) {
            JsonObject profile = new JsonObject();
            profile.addProperty("api_token", tokenAndName[i]);
            profile.addProperty("name", tokenAndName[i + 1]);
            profiles.add(profile);
        }
        return profiles;
    }

    private Profile[] stored() {
        return Util.readObject(Profile[].class, app, Constants.App.PROFILES, null);
    }

    @Test
    public void theStoredLoginLastsUntilEverythingIsCleared() {
        assertFalse(Util.isLoggedIn(app));
        Util.createLogin(app, "t1");
        Util.setMapType(app, Constants.MapType.NORMAL);
        assertTrue(Util.isLoggedIn(app));
        assertEquals("t1", Util.getApiToken(app));

        Util.clearAllData(app);
        assertFalse(Util.isLoggedIn(app));
        assertEquals("", Util.getApiToken(app));
        // clearAllData also resets the map type, from NORMAL back to GRAYSCALE. The token then
        // reads as an empty string, not null.
        assertEquals(Constants.MapType.GRAYSCALE, Util.getMapType(app));
    }

    @Test
    public void storedProfilesAreReplacedMatchedByTokenAndLoggedInAsTheFirst() {
        // Passing true logs in as the first profile, so token a is stored.
        Util.updateUserAccount(app, profiles("a", "Aarav", "d", "Diya"), true);
        assertTrue(Util.isLoggedIn(app));
        assertEquals("a", Util.getApiToken(app));

        // Passing false replaces the list with the new one in its order, and the logged-in token
        // stays a.
        Util.updateUserAccount(app, profiles("a", "Aarav S", "d", "Diya S", "i", "Ira"), false);
        Profile[] profiles = stored();
        assertEquals(3, profiles.length);
        assertEquals("Aarav S", profiles[0].getName());
        assertEquals("Ira", profiles[2].getName());
        assertEquals("a", Util.getApiToken(app));

        assertEquals(2, Util.getSelectedProfileIndex(app, "i"));
        // An unknown token gives index 0 here, while getStudentObject gives null for it.
        assertEquals(0, Util.getSelectedProfileIndex(app, "unknown"));
        assertEquals("Diya S", Util.getStudentObject(app, "d").getName());
        assertNull(Util.getStudentObject(app, "unknown"));

        // a profile no longer listed is dropped, and the next keeps its token and data
        Util.updateUserAccount(app, profiles("d", "Diya", "i", "Ira"), false);
        // Profile a is dropped, so d moves to first place and keeps its token.
        assertEquals(2, stored().length);
        assertEquals("Diya", stored()[0].getName());
        assertEquals("i", stored()[1].getApi_token());
    }

    @Test
    public void aNewBaseUrlIsStoredAndUsedByTheNextService() throws Exception {
        Util.setBaseUrl(app.getString(R.string.base_url), app); // as the login screen does first
        // recreate stores the new URL and makes the next service use it. The outboxes show the OTP
        // request reached the other server and not india.
        ServiceLoader.recreate(app, app.getString(R.string.base_url_canada));
        assertEquals(app.getString(R.string.base_url_canada), Util.getBaseUrl(app));
        JsonObject reply = ((AppService) ServiceLoader.createService(AppService.class)).otpSend(PARENT).execute().body();

        assertTrue(Util.validateResponseStatus(reply, app));
        assertEquals(1, other.outbox.size());
        assertTrue(india.outbox.isEmpty());
    }

    @Test
    public void onlyAStatusOfOneIsValid() {
        assertTrue(Util.validateResponseStatus(Util.convert("{\"status\":1}", JsonObject.class), app));
        // Only a status of 1 passes. A status of 0, a missing status and a null object all fail.
        assertFalse(Util.validateResponseStatus(Util.convert("{\"status\":0}", JsonObject.class), app));
        assertFalse(Util.validateResponseStatus(Util.convert("{\"message\":\"x\"}", JsonObject.class), app));
        assertFalse(Util.validateResponseStatus(null, app));
        // A key that is present but holds JSON null does not count as valid.
        assertFalse(Util.validateResponseKey(Util.convert("{\"message\":null}", JsonObject.class), "message"));
    }

    @Test
    public void datesAreReformattedBlankStaysBlankAndGarbageGivesNull() {
        String createdAt = "2026-12-14 07:05:00";
        assertEquals("14", Util.formatDate(createdAt, "yyyy-MM-dd HH:mm:ss", "dd"));
        assertEquals("Dec", Util.formatDate(createdAt, "yyyy-MM-dd HH:mm:ss", "MMM"));
        assertEquals("2026", Util.formatDate(createdAt, "yyyy-MM-dd HH:mm:ss", "yyyy"));
        // A blank input gives an empty string, while text that fails to parse gives null.
        assertEquals("", Util.formatDate(" ", "yyyy-MM-dd HH:mm:ss", "dd"));
        assertNull(Util.formatDate("yesterday", "yyyy-MM-dd HH:mm:ss", "dd"));
        // convertToDate and formatDate with the same pattern give back the original date.
        assertEquals(Util.formatDate(Util.convertToDate("2026-12-14"), "yyyy-MM-dd"), "2026-12-14");
    }

    @Test
    public void quotesAreStrippedAndAMissingValueShowsAsADash() {
        assertEquals("Bus 1", Util.replaceQuotes("\"Bus 1\""));
        // A null value shows as a dash.
        assertEquals("-", Util.replaceQuotes(null));
    }
}
