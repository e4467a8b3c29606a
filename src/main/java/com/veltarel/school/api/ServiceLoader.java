/*
 * Holds one process-wide Retrofit instance that AppService proxies are created from. It is built
 * once with 20-second connect, read and write timeouts, using the base URL saved in Util. recreate
 * saves a new base URL and rebuilds the instance. Proxies created before that call stay bound to
 * the old instance.
 */
package com.veltarel.school.api;

import android.content.Context;

import com.veltarel.school.SchoolApplication;
import com.veltarel.school.util.Util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceLoader {
    /**
     * The builder is kept so that recreate reuses the same timeout settings.
     */
    private static OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private static Retrofit retrofit;

    static {
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        retrofit = new Retrofit.Builder()
                .baseUrl(Util.getBaseUrl(SchoolApplication.getAppContext()))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Reads the URL back from storage after saving it, so the rebuilt instance uses the stored
     * form. Retrofit rejects a base URL without a trailing slash.
     */
    public static void recreate(Context context, String baseUrl) {
        Util.setBaseUrl(baseUrl,context);
        retrofit = new Retrofit.Builder()
                .baseUrl(Util.getBaseUrl(SchoolApplication.getAppContext()))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Unchecked cast: X is inferred at the call site, so a mismatched target type fails only at
     * runtime.
     */
    public static <X> X createService(Class serviceClass) {
        return (X) retrofit.create(serviceClass);
    }

}
