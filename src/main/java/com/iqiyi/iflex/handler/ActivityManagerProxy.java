/*
 * create wraps a given manager in a dynamic proxy; invoke chooses by method name alone, so every
 * overload with one of those names is handled the same way. Service commands go to the host's
 * LocalService as Intents, sent through the wrapped manager's startService, so they reach the real
 * service path and do not pass back through the proxy. A matched call returns at once, before
 * LocalService has acted on the command.
 */
package com.iqiyi.iflex.handler;

import android.app.IActivityManager;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;

import com.iqiyi.iflex.LocalService;
import com.iqiyi.iflex.ServiceManager;
import com.iqiyi.iflex.helper.PluginUtil;
import com.iqiyi.iflex.iFlex;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The IActivityManager that iFlex puts in place of the system's. A start, stop, bind or unbind of
 * a service that a loaded plugin declares becomes a command for the host's LocalService, which
 * hands it to ServiceManager; every other call passes to the original unchanged.
 */
public class ActivityManagerProxy implements InvocationHandler {

    private static final String TAG = "iFlex.AMProxy";

    // commands read by LocalService.onStartCommand
    public static final int COMMAND_START = 1;
    public static final int COMMAND_STOP = 2;
    public static final int COMMAND_BIND = 3;
    public static final int COMMAND_UNBIND = 4;

    /**
     * The wrapped manager: every unmatched call is forwarded to it, and sendCommand uses it
     * directly.
     */
    private final IActivityManager original;

    private ActivityManagerProxy(IActivityManager original) {
        this.original = original;
    }

    /**
     * The proxy is defined in IActivityManager's own class loader and implements only that
     * interface, so it can replace the manager wherever an IActivityManager is expected.
     */
    public static IActivityManager create(IActivityManager original) {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class[]{IActivityManager.class}, new ActivityManagerProxy(original));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // An unbind of a connection that ServiceManager does not know goes on to the system; a
        // known one returns true before LocalService handles the command.
        if ("unbindService".equals(name)) {
            IBinder connection = ((IServiceConnection) args[0]).asBinder();
            if (iFlex.getServiceManager().hasServiceConnection(connection)) {
                sendCommand(COMMAND_UNBIND, null, connection);
                return true;
            }
        } else if ("startService".equals(name) || "stopService".equals(name)
                || "bindService".equals(name) || "bindServiceInstance".equals(name)) {
            // find takes the first Intent argument wherever it sits, so the same code serves
            // start, stop, bind and bindServiceInstance.
            Intent target = resolvePluginService(find(args, Intent.class));
            if (target != null) {
                if ("startService".equals(name)) {
                    sendCommand(COMMAND_START, target, null);
                    // startService reports the started component; the plug-in's resolved component
                    // is returned in its place.
                    return target.getComponent();
                }
                if ("stopService".equals(name)) {
                    sendCommand(COMMAND_STOP, target, null);
                } else {
                    // The connection is the first IServiceConnection argument; its binder travels
                    // with the command so ServiceManager can later recognise it on unbind.
                    sendCommand(COMMAND_BIND, target, find(args, IServiceConnection.class).asBinder());
                }
                return 1;
            }
        }

        // Unwrapping InvocationTargetException lets the caller see the manager's own exception
        // instead of the reflection wrapper.
        try {
            return method.invoke(original, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * A copy of the intent aimed at the plugin service that resolves it, or null when no loaded
     * plugin declares one.
     */
    private static Intent resolvePluginService(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Resolution uses only the loaded plug-ins. The copy keeps the caller's action, extras and
        // flags and only gains an explicit component, e.g. an action-only Intent matched by a
        // plug-in service comes back naming that service's package and class.
        ResolveInfo resolveInfo = iFlex.resolveService(intent, 0);
        if (resolveInfo == null) {
            return null;
        }
        ServiceInfo info = resolveInfo.serviceInfo;
        return new Intent(intent).setComponent(new ComponentName(info.packageName, info.name));
    }

    private void sendCommand(int command, Intent target, IBinder connection) throws Exception {
        Log.d(TAG, "sendCommand: " + command + ", target = " + target);
        // The command Intent names LocalService explicitly; "command" and "target" are the extras
        // it reads, and target is null for unbind.
        Intent intent = new Intent(iFlex.getContext(), LocalService.class);
        intent.putExtra("command", command);
        intent.putExtra("target", target);
        if (connection != null) {
            Bundle extras = new Bundle();
            // Intent has no putExtra for an IBinder, so the binder goes into a Bundle under
            // ServiceManager's key and is merged into the extras.
            PluginUtil.putBinder(extras, ServiceManager.IFLEX_BUNDLE_KEY_SERVICE_CONNECTION, connection);
            intent.putExtras(extras);
        }
        // Called on the wrapped manager with the host's application thread, package and user, so
        // the system sees an ordinary start request from the host.
        original.startService(iFlex.getActivityThread().getApplicationThread(), intent, null, false,
                iFlex.getContext().getOpPackageName(), null, UserHandle.myUserId());
    }

    /**
     * Returns the first argument that is an instance of type, or null when args is null or nothing
     * matches; a null argument never matches, since isInstance is false for null.
     */
    private static <T> T find(Object[] args, Class<T> type) {
        if (args != null) {
            for (Object arg : args) {
                if (type.isInstance(arg)) {
                    return type.cast(arg);
                }
            }
        }
        return null;
    }
}
