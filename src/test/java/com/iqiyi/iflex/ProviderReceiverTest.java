/*
 * Checks how the host reaches a plug-in's content provider and broadcast receiver. Loading the
 * sample plug-in installs its provider in ActivityThread with the plug-in's context. Host calls go
 * through a host authority that carries the plug-in URI in a uri query parameter. Broadcasts are
 * checked by reading the receiver's static lastReceived field through the plug-in's class loader.
 * A manifest-style receiver delivery must leave the plug-in's LoadedApk in ActivityThread's
 * package map.
 */
package com.iqiyi.iflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.IApplicationThread;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ProviderReceiverTest extends IFlexHarness {
    private static final String ITEMS = "content://com.iqiyi.iflex.sample.provider/items";

    /** A plug-in URI as the host reaches it, through RemoteContentProvider's authority. */
    private static Uri remote(String pluginUri) {
        return Uri.parse("content://com.iqiyi.iflex.host.iflex.provider/plugin").buildUpon()
                .appendQueryParameter("uri", pluginUri).build();
    }

    @Test
    public void loadPluginInstallsThePluginProviderWithThePluginContext() throws Exception {
        loadSample(false);
        // coerceToLocalContentProvider turns the installed provider's binder back into the
        // ContentProvider object, so that its class and context can be compared.
        ContentProvider provider = ContentProvider.coerceToLocalContentProvider(ActivityThread.currentActivityThread()
                .acquireExistingProvider(app(), "com.iqiyi.iflex.sample.provider", UserHandle.myUserId(), true));
        assertEquals(SAMPLE + ".SampleProvider", provider.getClass().getName());
        assertSame(iFlex.getLoadedPlugin(SAMPLE).getPluginContext(), provider.getContext());
    }

    @Test
    public void theHostReachesThePluginProviderThroughRemoteContentProvider() throws Exception {
        loadSample(false);
        ContentResolver resolver = app().getContentResolver();
        try (Cursor cursor = resolver.query(remote(ITEMS), null, "name = ?", null, null)) {
            assertTrue(cursor.moveToFirst());
            // The sample answers with the path and selection it was given; /items is the plug-in
            // URI's path, not /plugin, so the provider saw the unwrapped URI.
            assertEquals("/items", cursor.getString(0));
            assertEquals("name = ?", cursor.getString(1));
        }
        assertEquals("vnd.android.cursor.item/sample/items", resolver.getType(remote(ITEMS)));
        ContentValues apple = new ContentValues();
        apple.put("name", "apple");
        // The inserted row's URI comes back in the plug-in's own authority, not wrapped in the
        // host authority.
        assertEquals(Uri.parse(ITEMS + "/apple"), resolver.insert(remote(ITEMS), apple));
        assertEquals(1, resolver.update(remote(ITEMS), apple, null, null));
        assertEquals(2, resolver.delete(remote(ITEMS), null, new String[]{"a", "b"}));
        assertEquals(2, resolver.bulkInsert(remote(ITEMS), new ContentValues[]{apple, apple}));
    }

    @Test
    public void remoteContentProviderLoadsThePluginsWhenTheHostHasNot() throws Exception {
        iFlex.init(app());
        iFlex.setPluginApkDir(pluginDirWithSample().getPath());
        // Plug-ins are only located here, not loaded; the first call through the remote authority
        // is what loads them.
        assertFalse(iFlex.hasLoaded());

        assertEquals("vnd.android.cursor.item/sample/items", app().getContentResolver().getType(remote(ITEMS)));
        assertTrue(iFlex.hasLoaded());
    }

    private Intent lastReceived() throws Exception {
        // Delivery is posted to the main looper, so the looper is drained before the static field
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (Intent) iFlex.getPluginClassLoader(SAMPLE).loadClass(SAMPLE + ".SampleReceiver").getField("lastReceived").get(null);
    }

    @Test
    public void aBroadcastReachesThePluginReceiverOnlyWhenAFilterMatches() throws Exception {
        loadSample(false);
        app().sendBroadcast(new Intent("com.iqiyi.iflex.sample.PING").putExtra("n", 1));
        assertEquals(1, lastReceived().getIntExtra("n", 0));
        app().sendBroadcast(new Intent("com.iqiyi.iflex.sample.OTHER").putExtra("n", 2));
        // OTHER matches no filter of the receiver, so the field still holds the PING with n = 1.
        assertEquals(1, lastReceived().getIntExtra("n", 0));
    }

    @Test
    public void providerAndReceiverWithAClassLoaderPerPlugin() throws Exception {
        loadSample(true);
        try (Cursor cursor = app().getContentResolver().query(remote(ITEMS), null, "x", null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("/items", cursor.getString(0));
        }
        app().sendBroadcast(new Intent("com.iqiyi.iflex.sample.PING").putExtra("n", 3));
        assertEquals(3, lastReceived().getIntExtra("n", 0));
    }

    @Test
    public void anAuthorityThatNoPluginDeclaresIsAnsweredWithNothing() throws Exception {
        loadSample(false);
        ContentResolver resolver = app().getContentResolver();
        Uri nowhere = remote("content://com.example.nobody/items");
        ContentValues apple = new ContentValues();
        apple.put("name", "apple");
        // An unknown authority gives null for query, type and insert, and 0 for each count, with
        // no exception.
        assertNull(resolver.query(nowhere, null, null, null, null));
        assertNull(resolver.getType(nowhere));
        assertNull(resolver.insert(nowhere, apple));
        assertEquals(0, resolver.update(nowhere, apple, null, null));
        assertEquals(0, resolver.delete(nowhere, null, new String[]{"a"}));
        assertEquals(0, resolver.bulkInsert(nowhere, new ContentValues[]{apple}));
    }

    @Test
    public void aReceiverMessageForAPluginReceiverPutsThePluginsLoadedApkIntoActivityThreadOnce() throws Exception {
        loadSample(false);
        ActivityThread thread = ActivityThread.currentActivityThread();
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = SAMPLE + ".SampleReceiver";
        // The receiver is described with the host's package and application info but the plug-in's
        // class name.
        receiver.packageName = app().getPackageName();
        receiver.applicationInfo = app().getApplicationInfo();
        Intent ping = new Intent("com.iqiyi.iflex.sample.PING").setClassName(app(), receiver.name).putExtra("n", 4);

        // the system delivers a broadcast to a receiver that a manifest declares
        IApplicationThread app = thread.getApplicationThread();
        app.scheduleReceiver(ping, receiver, null, 0, null, null, false, false, UserHandle.myUserId(), 0, 0, null);
        // n = 4 shows the plug-in receiver class ran for this delivery.
        assertEquals(4, lastReceived().getIntExtra("n", 0));
        // mPackages maps package names to weakly held LoadedApk objects; the plug-in's entry must
        // be its own LoadedApk.
        Map<String, WeakReference<?>> packages = ReflectionHelpers.getField(thread, "mPackages");
        WeakReference<?> loadedApk = packages.get(SAMPLE);
        assertSame(iFlex.getLoadedPlugin(SAMPLE).getLoadedApk(), loadedApk.get());

        app.scheduleReceiver(ping, receiver, null, 0, null, null, false, false, UserHandle.myUserId(), 0, 0, null);
        lastReceived();
        // After a second delivery the map holds the very same WeakReference, so the entry was put
        // there once and not replaced.
        assertSame(loadedApk, packages.get(SAMPLE));
    }
}
