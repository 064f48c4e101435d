/*
 * Starts the sample plug-in's activities from a live HostActivity and checks which stub activity
 * the hook picks. It also checks that the plug-in class then runs with its plug-in's Application,
 * context, resources and ActivityInfo, and how window attributes, orientation, stub slots and
 * configuration changes behave. Helpers start an Intent and idle the main looper, then read the
 * outcome from the Intent, which the hook rewrites, and from SampleActivity's static fields,
 * loaded through the plug-in's class loader.
 */
package com.iqiyi.iflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.iqiyi.iflex.helper.PluginUtil;
import com.iqiyi.iflex.host.HostActivity;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class PluginActivityTest extends IFlexHarness {
    /**
     * Set by loadPlugins, so every test calls that first.
     */
    private HostActivity host;

    private void loadPlugins(boolean multiClassLoader) throws Exception {
        loadSample(multiClassLoader);
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static Intent sample(String activity) {
        return new Intent().setComponent(new ComponentName(SAMPLE, SAMPLE + "." + activity));
    }

    /** Starts the intent from the host activity; the system gets it as the hook rewrote it. */
    private Intent start(Intent intent) {
        host.startActivity(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private String stubFor(String activity) {
        // Strips the stub package prefix, e.g. com.iqiyi.iflex.core.SingleTop$0 becomes
        // "SingleTop$0"; the suffix after $ is the slot within that stub kind.
        return start(sample(activity)).getComponent().getClassName().replace("com.iqiyi.iflex.core.", "");
    }

    /** What the last plug-in activity created saw in its onCreate. */
    private Object seen(String field) throws Exception {
        // Loading through getPluginClassLoader reaches the class that actually ran, in either
        // class-loader mode.
        return iFlex.getPluginClassLoader(SAMPLE).loadClass(SAMPLE + ".SampleActivity").getField(field).get(null);
    }

    private Activity created() throws Exception {
        return (Activity) seen("created");
    }

    /**
     * creations is cumulative within a test, so callers pass the running total: 1 after the start
     * by component, 2 after the start by action.
     */
    private void assertSampleActivityRanAsPlugin(int creations) throws Exception {
        PluginApk plugin = iFlex.getLoadedPlugin(SAMPLE);
        assertEquals(creations, seen("creations"));
        assertEquals(SAMPLE + ".SampleActivity", created().getClass().getName());
        assertSame(plugin.getApplication(), seen("application"));
        // The base context is the plug-in's context, not the host context the stub would have had.
        assertSame(plugin.getPluginContext(), seen("baseContext"));
        assertEquals("Hello from the sample plug-in", seen("greeting"));
        // the launch item handed to ActivityThread carries the plug-in's ActivityInfo, not the stub's
        Object record = ReflectionHelpers.<Map<?, ?>>getField(ActivityThread.currentActivityThread(), "mActivities")
                .get(created().getActivityToken());
        assertEquals(SAMPLE + ".SampleActivity", ReflectionHelpers.<ActivityInfo>getField(record, "activityInfo").name);
    }

    /** Starts SampleActivity by its component, then by its action, in the given class-loader mode. */
    private void assertStartedByComponentAndByAction(boolean multiClassLoader) throws Exception {
        loadPlugins(multiClassLoader);
        assertEquals("Standard$0", stubFor("SampleActivity"));
        assertSampleActivityRanAsPlugin(1);
        // An action-only Intent, resolved against the plug-in's declared activities, still gets a
        // stub and runs SampleActivity.
        start(new Intent("com.iqiyi.iflex.sample.SHOW"));
        assertSampleActivityRanAsPlugin(2);
    }

    @Test
    public void startedByComponentOrActionInTheMergedMode() throws Exception {
        assertStartedByComponentAndByAction(false);
    }

    @Test
    public void startedByComponentOrActionWithAClassLoaderPerPlugin() throws Exception {
        assertStartedByComponentAndByAction(true);
    }

    @Test
    public void anIntentThatTheHostResolvesIsLeftAlone() throws Exception {
        loadPlugins(false);
        Intent intent = start(new Intent(host, HostActivity.class));
        // A component the host declares keeps its class name and gains no categories.
        assertEquals(HostActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getCategories());
    }

    @Test
    public void aStubbedActivityGetsItsDeclaredWindowAttributesOrTheHostsOrientation() throws Exception {
        loadPlugins(false);
        start(sample("SampleActivity"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, created().getRequestedOrientation());
        // softInputMode is masked with SOFT_INPUT_MASK_ADJUST so that only the adjust bits are
        // compared.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                created().getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        // With host orientation on, the orientation taken from the host activity by setOrientation
        // wins over what the plug-in activity would otherwise get: portrait here.
        iFlex.setUseHostOrientation(true);
        host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        iFlex.setOrientation(host);
        start(sample("SampleActivity"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, created().getRequestedOrientation());
    }

    @Test
    public void launchModesAndTaskAffinitiesTakeStubSlots() throws Exception {
        loadPlugins(false);
        assertEquals("SingleTop$0", stubFor("Activities$Top1"));
        assertEquals("SingleTop$1", stubFor("Activities$Top2"));
        // Starting Top1 again while it lives reuses its slot, $0, rather than taking $2.
        assertEquals("SingleTop$0", stubFor("Activities$Top1"));
        assertEquals("SingleTask$0", stubFor("Activities$Task"));
        assertEquals("SingleInstance$0", stubFor("Activities$Instance"));
        // an affinity other than the package's takes a group; a full group falls back to the plain slots
        assertEquals("SingleTopTA0$0", stubFor("Activities$Away1"));
        assertEquals("SingleTopTA0$1", stubFor("Activities$Away2"));
        assertEquals("SingleTopTA0$2", stubFor("Activities$Away3"));
        // TA0 has three single-top slots here, $0 to $2; Away4 is the fourth and takes the next
        // plain slot, $2, after Top1's and Top2's.
        assertEquals("SingleTop$2", stubFor("Activities$Away4"));
        // TA0 is held by the Away activities' affinity, so Elsewhere's different affinity takes
        // group TA1.
        assertEquals("StandardTA1$0", stubFor("Activities$Elsewhere"));
        assertEquals("StandardRemote$0", stubFor("Activities$RemoteActivity"));
        assertEquals("Standard$1", stubFor("Activities$Translucent"));
    }

    @Test
    public void finishingFreesTheSlotAndTheEmptiedGroup() throws Exception {
        loadPlugins(false);
        assertEquals("SingleTop$0", stubFor("Activities$Top1"));
        Activity top = created();
        assertEquals("SingleTopTA0$0", stubFor("Activities$Away1"));
        Activity away = created();

        // Both finish and idling processes them; then Top2 gets SingleTop$0 and Elsewhere now
        // takes group TA0, where it took TA1 while TA0 was held.
        top.finish();
        away.finish();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("SingleTop$0", stubFor("Activities$Top2"));
        assertEquals("StandardTA0$0", stubFor("Activities$Elsewhere"));
    }

    @Test
    public void aConfigurationChangeRecreatesThePluginActivityUnlessItDeclaresTheChange() throws Exception {
        loadPlugins(false);
        start(sample("SampleActivity"));
        Activity activity = created();
        // Messages go straight to mH, whose callback the hook replaced; the first carries the new
        // Configuration, the second the activity's token, and idling processes both.
        Handler mH = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mH");
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        mH.sendMessage(Message.obtain(mH, 118, rotated));
        mH.sendMessage(Message.obtain(mH, 125, activity.getActivityToken()));
        shadowOf(Looper.getMainLooper()).idle();
        // The orientation change leaves the count at 1, so the activity was not recreated; the
        // locale change below raises it to 2.
        assertEquals(1, seen("creations"));

        Configuration french = new Configuration(activity.getResources().getConfiguration());
        french.setLocale(Locale.FRENCH);
        mH.sendMessage(Message.obtain(mH, 118, french));
        mH.sendMessage(Message.obtain(mH, 125, activity.getActivityToken()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, seen("creations"));
    }

    @Test
    public void loadAppCompatCheckTellsAnAppCompatActivityFromAPlainOne() throws Exception {
        loadPlugins(false);
        // loadAppCompatCheck is true for the AppCompatActivity subclass and false for the plain
        // Activity.
        assertTrue(PluginUtil.loadAppCompatCheck(SAMPLE + ".Activities$Compat"));
        assertFalse(PluginUtil.loadAppCompatCheck(SAMPLE + ".SampleActivity"));
    }
}
