/*
 * Appends each lifecycle callback, in order, to a shared static list and hands every client the
 * same static Binder, so a host can check which callbacks ran and compare the binder it got.
 */
package com.iqiyi.iflex.sample;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/** Keeps the calls it got, so that the host can show them. */
public class SampleService extends Service {
    public static final List<String> calls = new ArrayList<>();
    public static final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        calls.add("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        calls.add("onStartCommand " + startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        calls.add("onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        calls.add("onUnbind");
        // Returning false asks the system not to call onRebind on a later bind.
        return false;
    }

    @Override
    public void onDestroy() {
        calls.add("onDestroy");
    }
}
