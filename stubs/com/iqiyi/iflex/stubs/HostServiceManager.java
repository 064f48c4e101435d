package com.iqiyi.iflex.stubs;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system's "activity" service, which Robolectric does not register: the binder
 * that ActivityManager's IActivityManagerSingleton wraps, answering the local ActivityManagerService
 * below in-process, as a local binder does on Android.
 */
@Implements(ServiceManager.class)
public class HostServiceManager extends ShadowServiceManager {

    @Implementation
    protected static IBinder getService(String name) {
        if (!"activity".equals(name)) {
            return ShadowServiceManager.getService(name);
        }
        Binder binder = new Binder();
        binder.attachInterface((IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[]{IActivityManager.class}, new ActivityManagerService()), IActivityManager.Stub.DESCRIPTOR);
        return binder;
    }

    /**
     * The system's side of startService for the host's process: it starts the service that the
     * host declares under the intent's component (one instance for each component) and delivers
     * onStartCommand on the main thread. Every other call answers nothing, as Robolectric's own
     * IActivityManager does.
     */
    static class ActivityManagerService implements InvocationHandler {
        private final IActivityManager nothing = ReflectionHelpers.createNullProxy(IActivityManager.class);
        private final Map<ComponentName, Service> services = new HashMap<>();
        /**
         * One counter serves every component here, so start ids keep rising across services.
         * Android numbers each service's starts on their own, beginning at 1.
         */
        private int lastStartId;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if ("startService".equals(method.getName())) {
                return startService((Intent) args[1]);
            }
            return method.invoke(nothing, args);
        }

        private ComponentName startService(Intent intent) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            ComponentName component = intent.getComponent();
            if (component == null || app.getPackageManager().resolveService(intent, 0) == null) {
                return null;
            }
            Intent delivered = new Intent(intent);
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service = services.computeIfAbsent(component, c -> create(app, c));
                service.onStartCommand(delivered, 0, ++lastStartId);
            });
            return component;
        }

        private static Service create(Application app, ComponentName component) {
            try {
                Service service = (Service) app.getClassLoader().loadClass(component.getClassName()).newInstance();
                service.attach(app.getBaseContext(), ActivityThread.currentActivityThread(), component.getClassName(),
                        new Binder(), app, ActivityManager.getService());
                service.onCreate();
                return service;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
