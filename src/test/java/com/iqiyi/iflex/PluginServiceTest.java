/*
 * Drives the sample plug-in's service through the host application's own start, stop, bind and
 * unbind calls. After each step it checks the lifecycle that the plug-in's service class records
 * in its public static calls list, and asks iFlex whether the service is running. Those static
 * fields are read through the plug-in's class loader. The last two tests cover intent resolution
 * and intents that no plug-in declares.
 */
package com.iqiyi.iflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

import org.junit.Test;

public class PluginServiceTest extends IFlexHarness {
    private static final ComponentName SERVICE = new ComponentName(SAMPLE, SAMPLE + ".SampleService");
    private static final Intent INTENT = new Intent().setComponent(SERVICE);

    /** A client of the host's: what its ServiceConnection was handed. */
    static class Client implements ServiceConnection {
        /**
         * Set by the connection callback; bind() polls it to learn that the connection has been
         * delivered.
         */
        IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * The field is read by reflection from the service class that the plug-in's loader defines,
     * the one whose instance is running.
     */
    private Object sampleService(String field) throws Exception {
        return iFlex.getPluginClassLoader(SAMPLE).loadClass(SERVICE.getClassName()).getField(field).get(null);
    }

    private List<?> calls() throws Exception {
        // Lifecycle callbacks are posted to the main looper, so the looper is drained before the
        // list is read; otherwise the list could miss the latest calls.
        shadowOf(Looper.getMainLooper()).idle();
        return (List<?>) sampleService("calls");
    }

    private boolean running() {
        return iFlex.isPluginServiceRunning(SAMPLE, SERVICE.getClassName());
    }

    private Client bind() throws Exception {
        Client client = new Client();
        assertTrue(app().bindService(INTENT, client, Context.BIND_AUTO_CREATE));
        // Waits for onServiceConnected, then checks that the client got the very IBinder the
        // service stored in its static binder field.
        idleUntil(() -> client.binder != null);
        assertSame(sampleService("binder"), client.binder);
        return client;
    }

    @Test
    public void startThenStop() throws Exception {
        loadSample(false);
        assertEquals(SERVICE, app().startService(INTENT));
        // A second start does not create the service again: one onCreate is recorded, then two
        // commands numbered 0 and 1.
        assertEquals(SERVICE, app().startService(INTENT));
        assertEquals(List.of("onCreate", "onStartCommand 0", "onStartCommand 1"), calls());
        assertTrue(running());

        assertTrue(app().stopService(INTENT));
        assertEquals(List.of("onCreate", "onStartCommand 0", "onStartCommand 1", "onDestroy"), calls());
        assertFalse(running());
    }

    @Test
    public void bindThenUnbindWithAClassLoaderPerPlugin() throws Exception {
        loadSample(true);
        Client client = bind();
        assertTrue(running());

        app().unbindService(client);
        assertEquals(List.of("onCreate", "onBind", "onUnbind", "onDestroy"), calls());
        assertFalse(running());
    }

    @Test
    public void aServiceStartedAndBoundLivesUntilBothEnd() throws Exception {
        loadSample(false);
        app().startService(INTENT);
        Client client = bind();

        // A stopped service that still has a bound client is not destroyed: no onDestroy is
        // recorded until the unbind.
        app().stopService(INTENT);
        assertEquals(List.of("onCreate", "onStartCommand 0", "onBind"), calls());
        assertTrue(running());

        app().unbindService(client);
        assertEquals(List.of("onCreate", "onStartCommand 0", "onBind", "onUnbind", "onDestroy"), calls());
        assertFalse(running());
    }

    @Test
    public void twoClientsShareOneBinderWithAClassLoaderPerPlugin() throws Exception {
        loadSample(true);
        Client first = bind();
        // The second bind gets the binder from the first onBind, so onBind appears once in the
        // list.
        Client second = bind();
        assertSame(first.binder, second.binder);

        // Unbinding one of two clients records nothing; onUnbind and onDestroy follow only the
        // last unbind.
        app().unbindService(first);
        assertEquals(List.of("onCreate", "onBind"), calls());
        assertTrue(running());

        app().unbindService(second);
        assertEquals(List.of("onCreate", "onBind", "onUnbind", "onDestroy"), calls());
        assertFalse(running());
    }

    @Test
    public void resolveServiceFindsAPluginServiceByComponentOrAction() throws Exception {
        loadSample(false);
        assertEquals(SERVICE.getClassName(), iFlex.resolveService(INTENT, 0).serviceInfo.name);
        // The service is found by explicit component and by an action its filter declares; an
        // action that no plug-in declares resolves to null.
        assertEquals(SERVICE.getClassName(), iFlex.resolveService(new Intent("com.iqiyi.iflex.sample.SERVE"), 0).serviceInfo.name);
        assertNull(iFlex.resolveService(new Intent("com.iqiyi.iflex.sample.NOTHING"), 0));
    }

    @Test
    public void aServiceThatNoPluginDeclaresGoesToTheSystemUnchanged() throws Exception {
        loadSample(false);
        ComponentName hostService = new ComponentName(app(), LocalService.class);
        // A host service passes through and its component comes back; for a package that neither
        // host nor plug-in declares, startService gives null and bindService gives false.
        assertEquals(hostService, app().startService(new Intent().setComponent(hostService)));
        Intent nowhere = new Intent().setClassName("com.example.other", "com.example.other.Service");
        assertNull(app().startService(nowhere));
        assertFalse(app().bindService(nowhere, new Client(), Context.BIND_AUTO_CREATE));
    }
}
