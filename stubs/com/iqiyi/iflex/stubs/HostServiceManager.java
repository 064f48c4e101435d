package com.iqiyi.iflex.stubs;

import android.app.IActivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system's "activity" service, which Robolectric does not register: the binder
 * that ActivityManager's IActivityManagerSingleton wraps, answering Robolectric's own empty
 * IActivityManager in-process, as a local binder does on Android.
 */
@Implements(ServiceManager.class)
public class HostServiceManager extends ShadowServiceManager {

    @Implementation
    protected static IBinder getService(String name) {
        if (!"activity".equals(name)) {
            return ShadowServiceManager.getService(name);
        }
        Binder binder = new Binder();
        binder.attachInterface(ReflectionHelpers.createNullProxy(IActivityManager.class), IActivityManager.Stub.DESCRIPTOR);
        return binder;
    }
}
