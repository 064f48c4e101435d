package com.iqiyi.iflex.stubs;

import android.app.ActivityThread;

import dalvik.system.PathClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the app's class loader as Android gives it: a dalvik PathClassLoader whose parent
 * holds the framework, one for the app's process. Robolectric answers its own sandbox loader,
 * which is no BaseDexClassLoader.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    private static ActivityThread process;
    private static ClassLoader appClassLoader;

    @Implementation
    @Override
    protected ClassLoader getClassLoader() {
        // Robolectric starts a new ActivityThread for each test: that is a new process here.
        synchronized (HostContextImpl.class) {
            if (process != ActivityThread.currentActivityThread()) {
                process = ActivityThread.currentActivityThread();
                appClassLoader = new PathClassLoader("", super.getClassLoader());
            }
            return appClassLoader;
        }
    }
}
