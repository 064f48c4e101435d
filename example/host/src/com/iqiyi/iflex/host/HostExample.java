/*
 * Drives the example host through each kind of plug-in component and prints one line per step.
 * HostApp.onCreate has already called iFlex.init and started the plug-in load when the test
 * begins, so the run first checks the hooks and then pumps the main looper until loading ends. It
 * then reads each loaded plug-in's name, version, path, Application and a string from its R class.
 * Next it starts a plug-in activity, binds and unbinds a plug-in service, queries a plug-in
 * provider through the host's provider URI, and sends a broadcast. Each outcome is read back from
 * public static fields that the sample plug-in's classes set, loaded through the plug-in's class
 * loader.
 */
package com.iqiyi.iflex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.iqiyi.iflex.PluginApk;
import com.iqiyi.iflex.handler.HookInstaller;
import com.iqiyi.iflex.iFlex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the example host app on Robolectric, the Android host here, and prints what each step did:
 * mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Package of the sample plug-in; every component name, action and provider authority below is
     * built from it.
     */
    private static final String SAMPLE = "com.iqiyi.iflex.sample";

    /**
     * The prefix sets these lines apart from Robolectric's and the library's log output.
     */
    private static void step(String what) {
        System.out.println("[example] " + what);
    }

    @Test
    public void run() throws Exception {
        // The class name of ActivityThread's mInstrumentation and the identity check against
        // iFlex.getActivityManager() show whether init's hooks are in place.
        ActivityThread thread = ActivityThread.currentActivityThread();
        step("HostApp.onCreate called iFlex.init: ActivityThread's instrumentation is now "
                + ReflectionHelpers.getField(thread, "mInstrumentation").getClass().getSimpleName()
                + ", ActivityManager.getService() is iFlex's proxy: "
                + (ActivityManager.getService() == iFlex.getActivityManager()));

        // HostApp loads on a new thread and hears back on the main thread, which runs here.
        while (!iFlex.hasLoaded()) {
            // Idling runs work posted to the main looper, such as the load listener's callback,
            // and the sleep gives the loading thread time; the loop ends only once
            // iFlex.hasLoaded() is true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (PluginApk plugin : iFlex.getLoadedPlugins()) {
            String pkg = plugin.getPackageName();
            step("loaded " + pkg + " " + iFlex.getPluginVersionName(pkg) + " (" + iFlex.getPluginVersionCode(pkg)
                    + "), extracted from the host's assets to " + plugin.getApkPath());
            step("its Application " + plugin.getApplication().getClass().getName() + " ran onCreate");
            // The host has no compile-time reference to the plug-in's R class, so the id is read
            // by reflection through the plug-in's class loader; resolving both that id and the
            // host's app_name through iFlex.getResources() shows one Resources serves both.
            int greeting = plugin.getClassLoader().loadClass(pkg + ".R$string").getField("sample_greeting").getInt(null);
            step("its string through iFlex.getResources(): \"" + iFlex.getResources().getString(greeting)
                    + "\"; the host's: \"" + iFlex.getResources().getString(R.string.app_name) + "\"");
        }

        // setup() takes the activity through its lifecycle, so the plug-in activity is started
        // from a live host activity.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Intent intent = new Intent().setClassName(SAMPLE, SAMPLE + ".SampleActivity");
        // startActivity rewrites this same Intent object, so after the call its component and
        // categories show what the system received: a stub class rather than SampleActivity.
        host.startActivity(intent);
        step("HostActivity started " + SAMPLE + ".SampleActivity, which the host does not declare; the system got "
                + intent.getComponent().getClassName() + " with category " + intent.getCategories());
        // Idling lets the queued launch run, so SampleActivity.onCreate has set its static fields
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Loading through getPluginClassLoader finds the same class object that ran, whether the
        // plug-in shares the host's loader or has its own.
        Class<?> activity = iFlex.getPluginClassLoader(SAMPLE).loadClass(SAMPLE + ".SampleActivity");
        step("the system launched the stub, and " + activity.getField("created").get(null).getClass().getName()
                + " ran onCreate with its plug-in's Application: "
                + (activity.getField("application").get(null) == iFlex.getLoadedPlugin(SAMPLE).getApplication())
                + ", title \"" + activity.getField("greeting").get(null) + "\"");

        // A one-element array lets the anonymous connection store the binder it is handed, since a
        // captured local must be effectively final.
        IBinder[] connected = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connected[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        // The bind goes through the proxied ActivityManager, which turns it into a command for
        // LocalService; idling then lets the service start and the connection be delivered.
        context.bindService(new Intent().setClassName(SAMPLE, SAMPLE + ".SampleService"), connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> service = iFlex.getPluginClassLoader(SAMPLE).loadClass(SAMPLE + ".SampleService");
        // The identity check proves the connection got the very Binder that SampleService.onBind
        // returns, not a copy or a wrapper.
        step("the host bound " + SAMPLE + ".SampleService through LocalService: its ServiceConnection got the plug-in's binder: "
                + (connected[0] == service.getField("binder").get(null)) + "; the service's calls: " + service.getField("calls").get(null));
        // After the unbind is processed, isPluginServiceRunning and the calls list show which
        // further lifecycle callbacks ran.
        context.unbindService(connection);
        shadowOf(Looper.getMainLooper()).idle();
        step("unbound: running = " + iFlex.isPluginServiceRunning(SAMPLE, SAMPLE + ".SampleService")
                + "; the service's calls: " + service.getField("calls").get(null));

        // The host's own provider authority carries the plug-in's target URI in the "uri" query
        // parameter; SampleProvider echoes what reached it, e.g. path "/items" and selection "name
        // = ?".
        Uri items = Uri.parse("content://com.iqiyi.iflex.host.iflex.provider/plugin").buildUpon()
                .appendQueryParameter("uri", "content://" + SAMPLE + ".provider/items").build();
        try (Cursor cursor = context.getContentResolver().query(items, null, "name = ?", null, null)) {
            cursor.moveToFirst();
            step("query " + items + " reached the plug-in's SampleProvider through RemoteContentProvider: path "
                    + cursor.getString(0) + ", selection \"" + cursor.getString(1) + "\"");
        }

        // SampleReceiver keeps the last Intent it got, so its "from" extra, set here to "host",
        // shows the broadcast arrived with its extras.
        context.sendBroadcast(new Intent(SAMPLE + ".PING").putExtra("from", "host"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent received = (Intent) iFlex.getPluginClassLoader(SAMPLE).loadClass(SAMPLE + ".SampleReceiver")
                .getField("lastReceived").get(null);
        step("broadcast " + SAMPLE + ".PING reached the plug-in's SampleReceiver: from = " + received.getStringExtra("from"));
    }

    /**
     * Runs after run() even when it fails, so the test process is left with ActivityThread's own
     * instrumentation in place.
     */
    @After
    public void leaveProcess() {
        // Robolectric finishes the base instrumentation after a run, not the hook around it.
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mInstrumentation",
                HookInstaller.getBaseInstrumentation());
    }
}
