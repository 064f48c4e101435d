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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final ActivityThread thread = ActivityThread.currentActivityThread();
    private final Instrumentation base = ReflectionHelpers.getField(thread, "mInstrumentation");

    @After
    public void restoreInstrumentation() {
        ReflectionHelpers.setField(thread, "mInstrumentation", base);
    }

    @Test
    public void initHooksInstrumentationHandlerAndActivityManagerOnce() {
        iFlex.init(RuntimeEnvironment.getApplication());

        Instrumentation hooked = ReflectionHelpers.getField(thread, "mInstrumentation");
        assertTrue(hooked instanceof HookInstaller);
        assertSame(base, HookInstaller.getBaseInstrumentation());
        Handler mH = ReflectionHelpers.getField(thread, "mH");
        Handler.Callback callback = ReflectionHelpers.getField(mH, "mCallback");
        assertTrue(callback instanceof ActivityMessageHandler);
        IActivityManager proxy = iFlex.getActivityManager();
        assertTrue(Proxy.getInvocationHandler(proxy) instanceof ActivityManagerProxy);
        assertSame(proxy, ActivityManager.getService());

        iFlex.init(RuntimeEnvironment.getApplication());
        assertSame(hooked, ReflectionHelpers.getField(thread, "mInstrumentation"));
        assertSame(callback, ReflectionHelpers.getField(mH, "mCallback"));
        assertSame(proxy, ActivityManager.getService());
    }
}
