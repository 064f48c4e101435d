package com.iqiyi.iflex.host;

import android.app.Application;
import android.util.Log;

import com.iqiyi.iflex.iFlex;

/** Joins the library: init, then load the plug-ins that its assets ship. */
public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        iFlex.init(this);
        iFlex.setAutoExtractPluginFromAssets(true);
        // With a listener the load runs on a new thread, and onFinish comes back on the main
        // thread.
        iFlex.loadPlugin(new iFlex.OnLoadFinishListener() {
            @Override
            public void onFinish(boolean success, String info) {
                Log.i("HostApp", "loadPlugin: success = " + success + ", " + info);
            }
        });
    }
}
