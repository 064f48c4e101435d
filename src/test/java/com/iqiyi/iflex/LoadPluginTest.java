/*
 * Exercises iFlex.loadPlugin in its synchronous and listener forms, with the plug-in merged into
 * the host's class loader or given its own, plus folder, asset-extraction and error cases. Each
 * test starts from the harness's cleared static state and a temp folder holding the sample APK.
 * The listener form is observed through Result, and idleUntil pumps the main looper until the
 * callback arrives.
 */
package com.iqiyi.iflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.iqiyi.iflex.host.HostApp;
import com.iqiyi.iflex.host.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class LoadPluginTest extends IFlexHarness {

    /** What a listener was told, and on which thread. */
    static class Result implements iFlex.OnLoadFinishListener {
        /**
         * Three entries per call in order: success, info, and whether it ran on the main looper,
         * so one call yields a three-element list that tests compare with List.of.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onFinish(boolean success, String info) {
            calls.add(success);
            calls.add(info);
            calls.add(Looper.myLooper() == Looper.getMainLooper());
        }
    }

    /**
     * SampleApp.greeting is set only in SampleApp.onCreate, so the expected text proves the
     * plug-in's Application ran and resolved its own string.
     */
    private static String greeting(ClassLoader loader) throws Exception {
        return (String) loader.loadClass(SAMPLE + ".SampleApp").getField("greeting").get(null);
    }

    @Test
    public void loadPluginOnTheCallingThreadMergesCodeAndResourcesIntoTheHost() throws Exception {
        iFlex.init(app());
        File dir = pluginDirWithSample();
        assertTrue(iFlex.setPluginApkDir(dir.getPath()));

        // The no-argument form loads on the calling thread, so hasLoaded is already true without
        // idling the looper.
        assertTrue(iFlex.loadPlugin());

        assertTrue(iFlex.hasLoaded());
        assertEquals(dir.getAbsolutePath(), iFlex.getPluginApkDir());
        PluginApk plugin = iFlex.getLoadedPlugin(SAMPLE);
        // Lookup by component returns the same PluginApk as lookup by package.
        assertSame(plugin, iFlex.getLoadedPlugin(new ComponentName(SAMPLE, SAMPLE + ".SampleActivity")));
        assertEquals(1, iFlex.getLoadedPlugins().size());
        assertEquals("1.2", iFlex.getPluginVersionName(SAMPLE));
        assertEquals(3, iFlex.getPluginVersionCode(SAMPLE));
        // Unknown packages give null for the version name and -1 for the version code.
        assertNull(iFlex.getPluginVersionName("com.example.unknown"));
        assertEquals(-1, iFlex.getPluginVersionCode("com.example.unknown"));
        // the plug-in's classes are in the host's own loader, and its Application ran
        ClassLoader host = app().getClassLoader();
        assertSame(host, iFlex.getPluginClassLoader(SAMPLE));
        assertEquals(SAMPLE + ".SampleApp", plugin.getApplication().getClass().getName());
        assertEquals("Hello from the sample plug-in", greeting(host));
        // the host's and the plug-in's resources resolve through one Resources
        int pluginString = host.loadClass(SAMPLE + ".R$string").getField("sample_greeting").getInt(null);
        assertEquals("Hello from the sample plug-in", iFlex.getResources().getString(pluginString));
        assertEquals("iFlex Host", iFlex.getResources().getString(R.string.app_name));
    }

    @Test
    public void multiClassLoaderGivesThePluginItsOwnLoader() throws Exception {
        iFlex.init(app());
        iFlex.setMultiClassLoader(true);
        iFlex.setPluginApkDir(pluginDirWithSample().getPath());

        assertTrue(iFlex.loadPlugin());

        ClassLoader loader = iFlex.getPluginClassLoader(SAMPLE);
        assertTrue(loader instanceof PluginApk.PluginClassLoader);
        assertNotSame(app().getClassLoader(), loader);
        assertEquals("Hello from the sample plug-in", greeting(loader));
        // Reaching the catch is the passing path: the host loader must not see the plug-in's
        // classes.
        try {
            app().getClassLoader().loadClass(SAMPLE + ".SampleApp");
            throw new AssertionError("the host loader sees the plug-in's classes");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void loadPluginWithListenerLoadsOnANewThreadAndReportsOnTheMainThread() throws Exception {
        iFlex.init(app());
        iFlex.setPluginApkDir(pluginDirWithSample().getPath());
        Result result = new Result();

        iFlex.loadPlugin(result);
        // Still empty right after the call, before the looper runs, so the report is posted to the
        // main thread rather than made inline.
        assertTrue(result.calls.isEmpty());
        idleUntil(() -> !result.calls.isEmpty());
        assertEquals(List.of(true, "success", true), result.calls);
        assertTrue(iFlex.hasLoaded());
    }

    @Test
    public void loadPluginWithActivityRecordsItsRequestedOrientation() throws Exception {
        iFlex.init(app());
        iFlex.setPluginApkDir(pluginDirWithSample().getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Result result = new Result();

        // getOrientation is checked before idling, so the activity's orientation is recorded
        // during the call itself, ahead of the load finishing.
        iFlex.loadPlugin(activity, result);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, iFlex.getOrientation());
        idleUntil(() -> !result.calls.isEmpty());
        assertEquals(true, result.calls.get(0));
    }

    @Test
    @Config(application = HostApp.class)
    public void theExampleHostExtractsThePluginItsAssetsShipAndLoadsIt() throws Exception {
        // @Config runs HostApp.onCreate before the test, which initialises, turns on extraction
        // and starts a listener load; the test only waits for it.
        idleUntil(iFlex::hasLoaded);

        File extracted = new File(iFlex.getPluginApkDir(), SAMPLE + ".apk");
        assertTrue(extracted.isFile());
        assertEquals(extracted.getAbsolutePath(), iFlex.getLoadedPlugin(SAMPLE).getApkPath());
    }

    @Test
    public void aPackageAlreadyInTheFolderIsNotExtractedAgain() throws Exception {
        iFlex.init(app());
        File dir = pluginDirWithSample();
        iFlex.setPluginApkDir(dir.getPath());
        // The folder already holds the sample as sample.apk, so extraction is skipped: no
        // <package>.apk appears, and the loaded path is the existing file.
        iFlex.setAutoExtractPluginFromAssets(true);

        assertTrue(iFlex.loadPlugin());

        assertFalse(new File(dir, SAMPLE + ".apk").exists());
        assertEquals(new File(dir, "sample.apk").getAbsolutePath(), iFlex.getLoadedPlugin(SAMPLE).getApkPath());
    }

    @Test
    public void errorsAreReportedToTheListener() throws Exception {
        Result result = new Result();
        // Before init the synchronous form returns false, and the listener form reports at once,
        // since the assertion follows without idling.
        assertFalse(iFlex.loadPlugin());
        iFlex.loadPlugin(result);
        assertEquals(List.of(false, "Context is null, call iFlex.init() firstly.", true), result.calls);

        // An empty path is refused.
        assertFalse(iFlex.setPluginApkDir(""));
        iFlex.init(app());
        File empty = pluginDirWithSample();
        // Removing the only APK leaves an empty folder, which gives the "No valid plugin apk
        // available!" report.
        new File(empty, "sample.apk").delete();
        iFlex.setPluginApkDir(empty.getPath());
        Result none = new Result();
        iFlex.loadPlugin(none);
        idleUntil(() -> !none.calls.isEmpty());
        assertEquals(List.of(false, "No valid plugin apk available!", true), none.calls);

        // the sample without its code: its dex cannot be opened
        File noCode = pluginDirWithSample();
        try (ZipFile sample = new ZipFile(new File(noCode, "sample.apk"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(noCode, "nocode.apk")))) {
            for (ZipEntry entry : Collections.list(sample.entries())) {
                if (!entry.getName().endsWith(".class")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    sample.getInputStream(entry).transferTo(out);
                }
            }
        }
        // The original is removed, so nocode.apk is the only candidate in the folder.
        new File(noCode, "sample.apk").delete();
        iFlex.setPluginApkDir(noCode.getPath());
        Result broken = new Result();
        iFlex.loadPlugin(broken);
        idleUntil(() -> !broken.calls.isEmpty());
        assertEquals(List.of(false, "Load plugin dex failed!", true), broken.calls);

        iFlex.setPluginApkDir(pluginDirWithSample().getPath());
        assertTrue(iFlex.loadPlugin());
        Result again = new Result();
        // After a successful synchronous load, the listener form reports "Has loaded already" at
        // once, without idling.
        iFlex.loadPlugin(again);
        assertEquals(List.of(false, "Has loaded already", true), again.calls);
    }
}
