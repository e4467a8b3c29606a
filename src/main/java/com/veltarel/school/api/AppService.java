/*
 * Retrofit declaration of the parent-facing school API, where every method returns a raw Gson
 * JsonObject call that DataCallback later inspects for an error flag. Most endpoints take the
 * session token as an Authorization header, passed through exactly as the caller supplies it.
 * Signup, OTP send and authenticate go without that header because they run before a token exists.
 * The interface is turned into a live client by ServiceLoader.createService, so the base URL comes
 * from there.
 */
package com.veltarel.school.api;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface AppService {

    /**
     * Sends the push token and device state in one form post. Fields from the map are merged into
     * the same form body as the named fields, while mobile_id travels in the query string rather
     * than the body.
     */
    @FormUrlEncoded()
    @Headers("Accept: application/json")
    @POST("api/parents/fcm")
    Call<JsonObject> postFcm(@Header("Authorization") String token, @Field("fcm_token") String FcmKey, @Field("version_code") int versionCode, @FieldMap Map<String, Object> map, @Query("mobile_id") String mobileId, @Field("notification_permission") int notificationPermission, @Field("mute") int mute);


    /**
     * The plain authenticated GETs carry no parameters; the server works out which parent is meant
     * from the token alone.
     */
    @GET("api/parents/messages")
    @Headers("Accept: application/json")
    Call<JsonObject> messages(@Header("Authorization") String token);

    @GET("api/parents/dashboard")
    @Headers("Accept: application/json")
    Call<JsonObject> dashboard(@Header("Authorization") String token  );


    @GET("api/parents/profile")
    @Headers("Accept: application/json")
    Call<JsonObject> profile(@Header("Authorization") String token  );


    @GET("api/parents/homework")
    @Headers("Accept: application/json")
    Call<JsonObject> homework(@Header("Authorization") String token  );


    @GET("api/parents/attendance")
    @Headers("Accept: application/json")
    Call<JsonObject> attendance(@Header("Authorization") String token  );


    @GET("api/parents/track")
    @Headers("Accept: application/json")
    Call<JsonObject> track(@Header("Authorization") String token  );


    /**
     * Unlike the other GETs, this one sends no Accept header, so the server's default content type
     * must still be JSON for the Gson converter to parse it.
     */
    @GET("api/parents/school")
    Call<JsonObject> getSchoolSettings(@Header("Authorization") String token);

    /**
     * Same path as getSchoolSettings, but used without a token: the school is looked up by the
     * code query parameter instead.
     */
    @GET("api/parents/school")
    Call<JsonObject> verifySchoolCode(@Query("code")String code);

    /**
     * Company, course and batch are sent as integers and everything else as strings. The otp field
     * is expected to hold a code sent earlier through otpSend.
     */
    @FormUrlEncoded()
    @Headers("Accept: application/json")
    @POST("api/parents/signup")
    Call<JsonObject> register(@Field("company_id") int  company_id,
                              @Field("name") String  name,
                              @Field("father_name") String father_name,
                              @Field("course_id") int course_id,
                              @Field("batch_id") int  batch_id,
                              @Field("admission_no") String admission_no,
                              @Field("roll_no") String roll_no,
                              @Field("mobile_no") String mobile_no,
                              @Field("email") String email,
                              @Field("imei") String imei,
                              @Field("send_otp") String send_otp,
                              @Field("otp") String otp);

    /**
     * Exchanges a mobile number and OTP for a session; provider is passed through as a plain form
     * field.
     */
    @FormUrlEncoded()
    @Headers("Accept: application/json")
    @POST("api/parents/authenticate")
    Call<JsonObject> verifyUser(@Field("mobile_no")String mobileNo, @Field("otp")
                                String otp, @Field("provider")String provider);

    /**
     * Posts to the same path that profile reads with GET. The full set of profile fields,
     * including bus, stoppage and coordinates, is sent as strings on each update.
     */
    @FormUrlEncoded()
    @Headers("Accept: application/json")
    @POST("api/parents/profile")
    Call<JsonObject> profileUpdate(@Header("Authorization") String token,
                                     @Field("name") String name,
                                     @Field("father_name") String father_name,
                                     @Field("course_id") int course_id,
                                     @Field("batch_id") int batch_id,
                                     @Field("admission_no") String admission_no,
                                     @Field("roll_no") String roll_no,
                                     @Field("mobile_no") String mobile_no,
                                     @Field("email") String  email,
                                     @Field("bus_id") String bus_id,
                                     @Field("stoppage_id") String stoppage_id,
                                     @Field("latitude") String latitude,
                                     @Field("longitude") String longitude);


    @FormUrlEncoded()
    @Headers("Accept: application/json")
    @POST("api/parents/otp/send")
    Call<JsonObject> otpSend(@Field("mobile_no")String mobileNo);

    @Multipart
    @POST("api/parents/upload/image")
    Call<JsonObject> uploadImage(@Header("Authorization")  String token,@Part MultipartBody.Part image);


}
