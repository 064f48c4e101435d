/*
 * Checks that iFlex.init installs its hooks into the current ActivityThread and ActivityManager,
 * and that a second init changes none of them. The first part compares the state after one init
 * with the instrumentation read beforehand: the hook wraps but keeps the base, mH gets an
 * ActivityMessageHandler callback, and getService() returns iFlex's proxy. The second part uses
 * assertSame to show that a repeat init neither rewraps nor replaces any hook.
 */
package com.iqiyi.iflex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.IActivityManager;
import android.app.Instrumentation;
import android.os.Handler;

import com.iqiyi.iflex.handler.ActivityManagerProxy;
import com.iqiyi.iflex.handler.ActivityMessageHandler;
import com.iqiyi.iflex.handler.HookInstaller;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class InitTest extends IFlexHarness {

    @Test
    public void initHooksInstrumentationHandlerAndActivityManagerOnce() {
        ActivityThread thread = ActivityThread.currentActivityThread();
        // Read before init, because afterwards the field holds the hook.
        Instrumentation base = ReflectionHelpers.getField(thread, "mInstrumentation");

        iFlex.init(app());

        Instrumentation hooked = ReflectionHelpers.getField(thread, "mInstrumentation");
        assertTrue(hooked instanceof HookInstaller);
        assertSame(base, HookInstaller.getBaseInstrumentation());
        Handler mH = ReflectionHelpers.getField(thread, "mH");
        Handler.Callback callback = ReflectionHelpers.getField(mH, "mCallback");
        assertTrue(callback instanceof ActivityMessageHandler);
        IActivityManager proxy = iFlex.getActivityManager();
        assertTrue(Proxy.getInvocationHandler(proxy) instanceof ActivityManagerProxy);
        assertSame(proxy, ActivityManager.getService());

        iFlex.init(app());
        assertSame(hooked, ReflectionHelpers.getField(thread, "mInstrumentation"));
        assertSame(callback, ReflectionHelpers.getField(mH, "mCallback"));
        assertSame(proxy, ActivityManager.getService());
    }
}
