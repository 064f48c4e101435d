package com.iqiyi.iflex.sample;

import android.app.Application;

/** The plug-in's own Application: iFlex creates it with the plug-in's context. */
public class SampleApp extends Application {
    public static String greeting;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is read from the plug-in's own resources; the tests read this field to tell that
        // onCreate ran.
        greeting = getString(R.string.sample_greeting);
    }
}
