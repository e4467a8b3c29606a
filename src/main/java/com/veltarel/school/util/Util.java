/*
 * Static helpers built mostly around one private SharedPreferences file. That file holds the login
 * flag, the active API token, the base URL, the map type, the mute setting and Gson-serialized
 * objects such as the school and the profile list. On login, updateUserAccount merges the server's
 * profiles into the stored list, makes the first one's token active and calls updateDeviceInfo. A
 * second later, updateDeviceInfo posts the Firebase token and device details through hitFcm, which
 * saves the mute value the server returns. The rest converts date strings between fixed patterns,
 * checks JSON responses and restarts at LoginActivity on logout.
 */
package com.veltarel.school.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;

import com.veltarel.school.BuildConfig;
import com.veltarel.school.activity.CodeVerificationActivity;
import com.veltarel.school.activity.LoginActivity;
import com.veltarel.school.api.AppService;
import com.veltarel.school.api.DataCallback;
import com.veltarel.school.api.ServiceLoader;
import com.veltarel.school.model.Profile;
import com.veltarel.school.model.School;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;

public class Util {

    /**
     * Set true only by createLogin, and removed along with everything else by clearAllData.
     */
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static Map<String, Class> loginActivityClass;
    /**
     * Every read and write here goes to this one file, so clearing it resets the whole stored app
     * state.
     */
    public static final String PREF_NAME = "ENUMERATOR_PREFERENCES";
    public static final int MODE = Context.MODE_PRIVATE;

    public static School getSchool(Context context) {
        // The school is stored as JSON text. It is parsed to a JsonObject, turned back into text
        // and converted to School, and the result is null when the key was never written.
        JsonObject result = Util.readObject(JsonObject.class, context, Constants.App.SCHOOL, null);
        return result != null ? Util.convert(Util.json(result), School.class) : null;
    }

    public static void writeInteger(Context context, String key, int value) {
        // commit writes to disk before returning, as do the other writers here, so a read right
        // after sees the new value.
        Util.getEditor(context).putInt(key, value).commit();
    }

    public static int readInteger(Context context, String key, int dValue) {
        return getPreferences(context).getInt(key, dValue);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE);
    }

    public static boolean isLoggedIn(Context context) {
        return getPreferences(context).getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public static String getApiToken(Context context) {
        return getPreferences(context).getString(Constants.App.AUTHORIZATION_KEY, "");
    }

    public static void setApiToken(Context context, String apiToken) {
        getEditor(context).putString(Constants.App.AUTHORIZATION_KEY, apiToken).commit();
    }

    public static void createLogin(Context context, String apiToken) {
        getEditor(context).putBoolean(KEY_IS_LOGGED_IN, true).commit();
        getEditor(context).putString(Constants.App.AUTHORIZATION_KEY, apiToken).commit();
    }

    public static void clearAllData(Context context) {
        // Removes every key, including the base URL, profiles, map type and mute setting, not just
        // the login.
        getEditor(context).clear().commit();
    }

    public static void writeObject(Context context, String key, Object data) {
        String json = new Gson().toJson(data);
        getEditor(context).putString(key, json).commit();
    }

    public static <T> T readObject(Class<T> clazz, Context context, String key, String dValue) {
        T result = null;
        String mValue = getPreferences(context).getString(key, dValue);
        Gson gson = new Gson();
        // With no stored value and a null default, nothing is parsed and null is returned. A
        // non-null default is parsed as JSON just like a stored value.
        if (mValue != null) {
            result = gson.fromJson(mValue, clazz);
        }
        return result;
    }

    public static boolean validateResponseStatus(JsonObject response, Context context) {
        // Passes only when status is present and reads as the integer 1, whether it was sent as a
        // number or as a numeric string.
        return response != null && !response.isJsonNull() && response.has("status") && response.get("status") != null && response.get("status").getAsInt() == 1;
    }

    public static boolean validateResponseKey(JsonObject response, String key) {
        // True when the key exists and its value is not JSON null, so an empty string or 0 still
        // passes.
        return response != null && !response.isJsonNull() && response.has(key) && response.get(key) != null && !response.get(key).isJsonNull();
    }

    public static int getDrawableFromName(Context context, String name) {
        // Resources.getIdentifier returns 0 when no drawable has this name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Clear shared preference data. Logout.
     */
    public static void logout(Context context) {
        clearAllData(context);
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TASK empties the back stack
        // so Back cannot return to screens opened while logged in.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static <T> T convert(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }

    public static String json(Object data) {
        return new Gson().toJson(data);
    }

    /**
     * Blank or null input gives an empty string, while text that does not match fromFormat gives
     * null. Locales that print the marker as a.m. or p.m. get AM or PM instead, so 09:30 a.m.
     * becomes 09:30 AM.
     */
    public static String formatDate(String dateTime, String fromFormat, String toFormat) {
        try {
            String convertedDate = "";
            if (dateTime != null && dateTime.trim().length() > 0) {
                Date date = new SimpleDateFormat(fromFormat).parse(dateTime);
                convertedDate = new SimpleDateFormat(toFormat).format(date);
                if (convertedDate != null && convertedDate.trim().length() > 0) {
                    convertedDate = convertedDate.replace("a.m.", "AM").replace("p.m.", "PM");
                }
            }
            return convertedDate;
        } catch (ParseException e) {
            System.out.println("Exception :" + e);
            return null;
        }
    }

    public static String formatDate(Date date, String format) {
        // The pattern is trimmed first, so stray spaces around it do not appear in the output.
        return new SimpleDateFormat(format.trim()).format(date);
    }

    /**
     * Uses fixed patterns, so a time of 14:05:00 comes out as 02:05:00 PM after the short
     * day-month-year. Unlike the three-argument version, null, blank and unparseable input all
     * give an empty string.
     */
    public static String formatDate(String dateTime) {
        String convertedDate = "";
        if (dateTime != null) {
            try {
                if (dateTime.trim().length() > 0) {
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
                    convertedDate = new SimpleDateFormat("dd-MMM-yy hh:mm:ss a").format(date);
                    if (convertedDate != null && convertedDate.trim().length() > 0) {
                        convertedDate = convertedDate.replace("a.m.", "AM").replace("p.m.", "PM");
                    }
                }
            } catch (ParseException e) {
                System.out.println("Exception :" + e);
            }
        }
        return convertedDate;
    }

    public static Date convertToDate(String date) {
        // Expects three dash-separated numbers with the year first. The month is lowered by one
        // because Calendar counts months from 0, so 3 maps to March. Time and milliseconds are
        // zeroed so that two results for the same day compare equal. Fewer parts or non-numeric
        // parts throw.
        String[] numbers = date.split("-");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Integer.valueOf(numbers[0]), Integer.valueOf(numbers[1]) - 1, Integer.valueOf(numbers[2]), 0, 0,
                0);
        return calendar.getTime();
    }

    /**
     * Tabs run from Monday at 0 to Sunday at 6, unlike Calendar, where Sunday is 1. Any other
     * value leaves the page unchanged.
     */
    public static void selectViewPagerTabByDay(ViewPager viewPager, int dayOfWeek) {
        if (Calendar.MONDAY == dayOfWeek) {
            viewPager.setCurrentItem(0, true);
        } else if (Calendar.TUESDAY == dayOfWeek) {
            viewPager.setCurrentItem(1, true);
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            viewPager.setCurrentItem(2, true);
        } else if (Calendar.THURSDAY == dayOfWeek) {
            viewPager.setCurrentItem(3, true);
        } else if (Calendar.FRIDAY == dayOfWeek) {
            viewPager.setCurrentItem(4, true);
        } else if (Calendar.SATURDAY == dayOfWeek) {
            viewPager.setCurrentItem(5, true);
        } else if (Calendar.SUNDAY == dayOfWeek) {
            viewPager.setCurrentItem(6, true);
        }
    }

    public static String toCamelCase(String text) {
        if (text != null && text.trim().length() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            // Only the first character is upper-cased and the rest is kept, so hello world gives
            // Hello world. Null or blank text gives null.
            stringBuffer.append(text.substring(0, 1).toUpperCase() + text.substring(1));
            return stringBuffer.toString();
        } else {
            return null;
        }
    }

    public static String replaceQuotes(String data) {
        // Non-empty text loses every double quote, so "abc" gives abc. Null gives a dash, and
        // empty text comes back as it is.
        if (data != null && !data.isEmpty()) {
            return data.replace("\"", "");
        }
        return data == null ? "-" : data.replaceAll("null", "-");
    }

    public static String getMobileId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String formatDateWithMonthNameAndTime(String dateTime) {
        try {
            // A parse failure gives null. The output spells out the month and uses a 12-hour clock
            // with a marker.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
            return new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a").format(date);
        } catch (ParseException e) {
            System.out.println("Exception :" + e);
            return null;
        }
    }

    public static String formatStringDate(String dateTime, String dateFormat) {
        try {
            // Reads a date that has no time part and formats it with the caller's pattern, giving
            // null on a mismatch.
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dateTime);
            return new SimpleDateFormat(dateFormat).format(date);
        } catch (ParseException e) {
            System.out.println("Exception :" + e);
            return null;
        }
    }

    public static String dateConvert(String datetime) {    //from DB DateTime format to DB Date Format
        String convertedDate = null;
        try {
            // Homework.setHomework_date uses this to drop the time of day. Input without a time
            // part fails to parse and gives null.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetime);
            convertedDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
            return convertedDate;
        } catch (ParseException e) {
            System.out.println("Exception :" + e);
            return null;
        }
    }

    public static String getBaseUrl(Context context) {
        // Null until setBaseUrl runs, which updateDeviceInfo takes to mean the device cannot
        // register yet.
        return getPreferences(context).getString(Constants.App.BASE_URL, null);
    }

    public static void setBaseUrl(String baseUrl, Context context) {
        getEditor(context).putString(Constants.App.BASE_URL, baseUrl).commit();
    }

    /**
     * Replaces the stored profile list with the profiles in profileArray. Profiles absent from
     * that array are dropped. Each element needs an api_token field.
     */
    public static void updateUserAccount(Context context, JsonArray profileArray, boolean isLogin) {
        boolean studentExists = false;
        // Example: stored A, B, C and incoming C, A. C matches at 2 but the list is empty, so it
        // goes to 0. A matches at 0 and is inserted before it, giving A, C, with B dropped. Each
        // kept profile is replaced by the incoming JSON, not merged with its stored fields.
        List<Profile> profiles = new ArrayList<>();
        Profile[] existingProfiles = Util.readObject(Profile[].class, context, Constants.App.PROFILES, null);
        for (int i = 0; i < profileArray.size(); i++) {
            JsonObject profileObject = profileArray.get(i).getAsJsonObject();
            String api_token = profileObject.get(Constants.App.AUTHORIZATION_KEY).getAsString();
            studentExists = false;
            if (existingProfiles != null && existingProfiles.length > 0) {
                for (int k = 0; k < existingProfiles.length; k++) {
                    if (api_token.equals(existingProfiles[k].getApi_token())) {
                        // At its stored place, or at the end when fewer profiles come before it.
                        profiles.add(Math.min(k, profiles.size()), Util.convert(Util.json(profileObject), Profile.class));
                        studentExists = true;
                    }
                }
            }
            if (!studentExists) {
                Profile detail = Util.convert(Util.json(profileObject), Profile.class);
                profiles.add(detail);
            }
        }
        // toArray yields an Object[], which is written as a JSON array that the lookups below read
        // back as Profile[].
        Util.writeObject(context, Constants.App.PROFILES, profiles.toArray());
        // The first profile's token becomes the active login, so profileArray must be non-empty
        // when isLogin is true.
        if (isLogin) {
            Util.createLogin(context, profiles.get(0).getApi_token());
            updateDeviceInfo(context);
        }
    }

    public static Profile getStudentObject(Context context, String token) {
        Profile[] existingProfiles = Util.readObject(Profile[].class, context, Constants.App.PROFILES, null);
        // Needs a stored profile list, since a missing one is read as null. Returns null when no
        // profile has the token.
        for (int k = 0; k < existingProfiles.length; k++) {
            if (token.equals(existingProfiles[k].getApi_token())) {
                return existingProfiles[k];
            }
        }
        return null;
    }

    public static int getSelectedProfileIndex(Context context, String token) {
        Profile[] existingProfiles = Util.readObject(Profile[].class, context, Constants.App.PROFILES, null);
        // A failed match also gives 0, the same as the first profile.
        for (int k = 0; k < existingProfiles.length; k++) {
            if (token.equals(existingProfiles[k].getApi_token())) {
                return k;
            }
        }
        return 0;
    }

    public static Class getLoginActivity(String flavour) {
        // The map is built on the first call. Both known flavours open CodeVerificationActivity,
        // and an unknown flavour gives null.
        if (loginActivityClass == null) {
            loginActivityClass = new HashMap<>();
            loginActivityClass.put(Constants.Flavours.FHSCHOOL, CodeVerificationActivity.class);
            loginActivityClass.put(Constants.Flavours.KPS, CodeVerificationActivity.class);
        }
        return loginActivityClass.get(flavour);
    }

    public static String getDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission to be granted.
        return tm.getDeviceId();
    }

    /**
     * Runs after 1000 ms on a Timer background thread, which then ends. The device is skipped
     * without error when there is no Firebase token or base URL yet.
     */
    public static void updateDeviceInfo(final Context context) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                String apiToken = Util.getApiToken(context);
                String baseUrl = Util.getBaseUrl(context);
                // getApiToken gives an empty string rather than null, so in practice this waits
                // only on the Firebase token and the base URL.
                if (firebaseToken != null && apiToken != null && baseUrl != null) {
                    hitFcm(context, apiToken, firebaseToken);
                }
                // Cancelling ends the Timer's thread, which would otherwise stay alive after this
                // single task.
                timer.cancel();
            }
        }, 1000);
    }

    public static void hitFcm(final Context context, String token, String firebaseToken) {
        AppService client = ServiceLoader.createService(AppService.class);
        // A value of -1 means no mute value has been saved yet.
        int muteNotifications = Util.readInteger(context, Constants.App.MUTE_NOTIFICATIONS, -1);
        int notificationPermission = NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
        // The token is prefixed with Bearer and sent along with the version code, device fields,
        // Android ID, notification permission and mute setting.
        client.postFcm("Bearer " + token, firebaseToken, BuildConfig.VERSION_CODE, Util.getDevice(context), getMobileId(context), notificationPermission, muteNotifications).enqueue(new DataCallback<JsonObject>(context, false) {
            @Override
            protected void success(Response<JsonObject> response) {
                JsonObject result = response.body();
                // The server's "mute" value is saved and becomes the muteNotifications sent on the
                // next call, unless the user changed the setting while this call was under way.
                if (Util.validateResponseStatus(result, context) && Util.validateResponseKey(result, "mute")
                        && Util.readInteger(context, Constants.App.MUTE_NOTIFICATIONS, -1) == muteNotifications) {
                    Util.writeInteger(context, Constants.App.MUTE_NOTIFICATIONS, result.get("mute").getAsInt());
                }
            }

            @Override
            protected void failure(Throwable throwable) {

            }

            @Override
            protected void failure(Response<JsonObject> response) {

            }
        });
    }

    public static Map<String, Object> getDevice(Context context) {
        // Keys follow a device[field] form, and the platform is always ANDROID.
        Map<String, Object> device = new HashMap<>();
        device.put("device[name]", Build.DEVICE);
        device.put("device[model]", Build.MODEL);
        device.put("device[company]", Build.MANUFACTURER);
        device.put("device[brand]", Build.BRAND);
        device.put("device[version]", Build.VERSION.RELEASE);
        device.put("device[platform]", "ANDROID");
        return device;
    }

    public static void setMapType(Context context, String mapType) {
        getEditor(context).putString(Constants.App.MAP_TYPE, mapType).commit();
    }

    public static String getMapType(Context context) {
        // Falls back to grayscale when no map type was saved.
        return getPreferences(context).getString(Constants.App.MAP_TYPE, Constants.MapType.GRAYSCALE);
    }
}
