/*
 * Records, in public static fields, what the latest instance saw in onCreate: itself, its
 * Application, base context and a plug-in string.
 */
package com.iqiyi.iflex.sample;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/** Keeps what it saw in onCreate, so that the host can show it. */
public class SampleActivity extends Activity {
    public static Activity created;
    public static int creations;
    public static Application application;
    public static Context baseContext;
    public static String greeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = this;
        // Counts every creation of this class and its subclasses; nothing here resets it, so tests
        // compare running totals.
        creations++;
        application = getApplication();
        baseContext = getBaseContext();
        greeting = getString(R.string.sample_greeting);
    }
}
