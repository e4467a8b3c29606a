/*
 * Application subclass that installs MultiDex at startup and keeps the application context and
 * instance in static fields for code that has no Context of its own.
 */
package com.veltarel.school;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class SchoolApplication extends Application {
    private static Context context;
    private static SchoolApplication mInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called in attachBaseContext so secondary dex classes can load before onCreate runs.
        MultiDex.install(this);

    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        // Until this runs, getContext, getAppContext and getInstance return null; setContext can
        // later replace the stored context.
        context = getApplicationContext();
        mInstance = this;
        super.onCreate();
    }

    public static void setContext(Context context) {
        SchoolApplication.context = context;
    }


    public static SchoolApplication getInstance() {
        return mInstance;
    }

    public static Context getAppContext() {
        return SchoolApplication.context;
    }


}
