package com.iqiyi.iflex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import dalvik.system.PathClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for two parts of the Android host that Robolectric's ContextImpl plays otherwise.
 * The app's class loader is a dalvik PathClassLoader whose parent holds the framework, one for
 * the app's process, where Robolectric answers its own sandbox loader, which is no
 * BaseDexClassLoader. And a Context's service calls run Android's own ContextImpl code, which
 * reaches IActivityManager, where Robolectric records them.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    private static ActivityThread process;
    private static ClassLoader appClassLoader;

    @RealObject
    private Context realContext;

    @Implementation
    @Override
    protected ClassLoader getClassLoader() {
        // Robolectric starts a new ActivityThread for each test: that is a new process here.
        synchronized (HostContextImpl.class) {
            if (process != ActivityThread.currentActivityThread()) {
                process = ActivityThread.currentActivityThread();
                // With an empty dex path the loader finds classes only through its parent, unlike
                // Android's app loader, which reads the APK.
                appClassLoader = new PathClassLoader("", super.getClassLoader());
            }
            return appClassLoader;
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return reflector(ContextImpl.class, realContext).startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        return reflector(ContextImpl.class, realContext).stopService(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return reflector(ContextImpl.class, realContext).bindService(service, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        reflector(ContextImpl.class, realContext).unbindService(connection);
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface ContextImpl {
        @Direct
        ComponentName startService(Intent service);

        @Direct
        boolean stopService(Intent service);

        @Direct
        boolean bindService(Intent service, ServiceConnection connection, int flags);

        @Direct
        void unbindService(ServiceConnection connection);
    }
}
