package com.iqiyi.iflex;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Looper;
import android.util.Singleton;

import com.iqiyi.iflex.handler.HookInstaller;
import com.iqiyi.iflex.helper.MainThreadRunner;
import com.iqiyi.iflex.helper.PluginUtil;
import com.iqiyi.iflex.helper.ProviderHelper;
import com.iqiyi.iflex.helper.ReceiverHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs a test in the example host app's process (package, manifest and resources from
 * target/example). The test itself joins the library as a host app does; a test that wants the
 * example's own HostApp names it in its @Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class IFlexHarness {
    static final String SAMPLE = "com.iqiyi.iflex.sample";

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new folder holding the sample plug-in APK that the host's assets ship. */
    protected File pluginDirWithSample() throws Exception {
        // Each call makes a fresh folder, so tests never share plug-in files.
        File dir = Files.createTempDirectory("plugins").toFile();
        try (InputStream in = app().getAssets().open(SAMPLE + ".apk")) {
            // The APK is stored as "sample.apk", not under its package name; LoadPluginTest relies
            // on this to show that nothing is extracted again.
            Files.copy(in, new File(dir, "sample.apk").toPath());
        }
        return dir;
    }

    /** Joins the library as a host app does and loads the sample plug-in from a folder. */
    protected void loadSample(boolean multiClassLoader) throws Exception {
        iFlex.init(app());
        iFlex.setMultiClassLoader(multiClassLoader);
        iFlex.setPluginApkDir(pluginDirWithSample().getPath());
        iFlex.loadPlugin();
    }

    /** Runs the main looper, as the main thread would, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A load that never finishes fails the test after 60 seconds instead of hanging.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling delivers what background threads posted to the main looper; the sleep leaves
            // them time to post it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Robolectric's teardown calls finish() on ActivityThread's instrumentation, which the hook
     * cannot take; and the library's static state outlives the test in this sandbox.
     */
    @After
    public void leaveProcess() throws Exception {
        ActivityThread thread = ActivityThread.currentActivityThread();
        Instrumentation current = ReflectionHelpers.getField(thread, "mInstrumentation");
        // The base is restored only when init ran; tests that never call it already hold the base
        // instrumentation.
        if (current instanceof HookInstaller) {
            ReflectionHelpers.setField(thread, "mInstrumentation", HookInstaller.getBaseInstrumentation());
        }
        // Non-final statics are reset to false, 0 or null; a static of any other primitive type
        // would make f.set throw.
        for (Class<?> c : new Class<?>[]{iFlex.class, HookInstaller.class, ReceiverHelper.class,
                MainThreadRunner.class, PluginUtil.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
        // Clearing the cached IActivityManager makes the next getService create a fresh one
        // instead of returning the last test's proxy.
        Object amSingleton = ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton");
        ReflectionHelpers.setField(Singleton.class, amSingleton, "mInstance", null);
        // The loop above set orientation to 0; its unset value is -1.
        ReflectionHelpers.setStaticField(iFlex.class, "orientation", -1);
        // These final collections are skipped by the loop, so they are cleared here.
        iFlex.loadedPlugins.clear();
        ReflectionHelpers.setStaticField(ProviderHelper.class, "installed", false);
        ProviderHelper.providersByContext.clear();
    }
}
