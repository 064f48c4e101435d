package com.iqiyi.iflex.stubs;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.util.Singleton;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android host: ActivityManager.getService() answers the process-wide
 * IActivityManagerSingleton, as Android does, where Robolectric answers a new empty proxy on
 * every call.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {

    @Implementation
    protected static IActivityManager getService() {
        Singleton<IActivityManager> singleton =
                ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton");
        return singleton.get();
    }
}
