/*
 * Gathers the fixed strings and numbers the app shares, grouped by use in nested interfaces: keys
 * for stored preferences and JSON fields, server endpoint paths, permission request codes, flavour
 * names and map styles. Util reads the App keys for its SharedPreferences entries and looks up
 * login screens by the Flavours values.
 */
package com.veltarel.school.util;

public interface Constants {

    public static final String CHANGE_BASE_URL = "__change_base_url__";

    public interface App {
        public static final String PROFILE = "profile";
        public static final String SCHOOL = "school";
        /**
         * Same text as Login.API_TOKEN. Util uses it both as the preference key for the active
         * token and as the field name read from each profile JSON object.
         */
        public static final String AUTHORIZATION_KEY = "api_token";
        public static final String BASE_URL = "base_url";
        public static final String PROFILES = "profiles";
        public static final String MESSAGE = "message";
        public static final String BUS = "bus";
        /**
         * Stored as an int under this key, and Util treats -1 as not yet set.
         */
        public static final String MUTE_NOTIFICATIONS = "mute_notifications";
        public static final String MAP_TYPE = "map_type";
        public static final String USE_MYLOCATION = "use_mylocation";
        public static final String MYLOCATION = "mylocation";
    }

    public interface Login {
        public static final String MOBILE_NO = "mobile_no";
        public static final String API_TOKEN = "api_token";
    }

    public interface QuickMenu {
        public static final String MESSAGES = "messages";
        public static final String TRACK = "track";
        public static final String LOGOUT = "logout";
        public static final String HOMEWORK = "homework";
        public static final String HOMEWORKS = "homeworks";
    }

    /**
     * These are relative paths with no host and no leading slash.
     */
    public interface URL {
        public static final String SCHOOL = "api/parents/school";
        public static final String API_REGISTER = "api/parents/signup";
        public static final String API_OTP_SEND = "api/parents/otp/send";
        public static final String STUDENT_UPLOAD_IMAGE = "api/parents/upload/image";
        public static final String API_TRACK = "api/parents/track";
        public static final String API_DASHBOARD = "api/parents/dashboard";
        public static final String SCHOOL_SETTINGS = "api/parents/school/settings";
        public static final String API_AUTHENTICATE = "api/parents/authenticate";
        public static final String FCM = "api/parents/fcm";
        public static final String PROFILE = "api/parents/profile";
        public static final String API_MESSAGES = "api/parents/messages";
        public static final String API_HOMEWORK = "api/parents/homework";
        public static final String API_ATTENDANCE = "api/parents/attendance";
    }

    /**
     * The codes must stay distinct so that permission results can be told apart.
     */
    public interface Requests {
        public static final int READ_PHONE_STATE_WRITE_EXTERNAL_STORAGE = 100;
        public static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    }

    public interface Data {
        public static final String TITLE = "title";
        public static final String BODY = "body";
    }

    /**
     * These are the keys of the map in Util.getLoginActivity, and any other flavour gets a null
     * activity.
     */
    public interface Flavours {
        public static final String FHSCHOOL = "fhschool";
        public static final String KPS = "kps";
    }

    public interface Employee {
        public static final String ATTENDANCE = "attendance";
    }

    /**
     * GRAYSCALE is what Util.getMapType returns when nothing was saved.
     */
    public interface MapType {
        public static final String NORMAL = "normal";
        public static final String SATELITE = "satelite";
        public static final String GRAYSCALE = "grayscale";
    }
}
