/*
 * Registers the broadcast receivers that loaded plugin packages declare with a given Context at
 * runtime, and remembers which plugin each receiver class came from. registerReceivers walks every
 * loaded plugin's parsed receivers and records each class name against its plugin in a shared
 * static map. It skips classes the host package also declares; the rest are loaded through the
 * plugin's own class loader, instantiated via MainThreadRunner and registered once per intent
 * filter. getPluginForReceiver reads that map, so it returns null until registerReceivers has met
 * a plugin that declares receivers.
 */
package com.iqiyi.iflex.helper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.util.ArrayMap;
import android.util.Log;

import com.iqiyi.iflex.PluginApk;
import com.iqiyi.iflex.iFlex;

import java.util.Collection;
import java.util.Map;

public final class ReceiverHelper {
    static class ReceiverHolder {
        public BroadcastReceiver receiver;
    }

    /**
     * Once true, registerReceivers returns at once, so plugins loaded after the first successful
     * registration are not picked up by a later call.
     */
    public static boolean registered = false;
    /**
     * Maps receiver class name to its owning plugin; created lazily, so it stays null when no
     * plugin declares receivers, and a class name declared by two plugins maps to the last one
     * visited.
     */
    private static Map<String, PluginApk> pluginReceivers;

    public static PluginApk getPluginForReceiver(String className) {
        if (null == pluginReceivers) {
            return null;
        }

        return pluginReceivers.get(className);
    }

    public static void registerReceivers(Context context) {
        Log.d("ReceiverHelper", "registerReceiver: isRegisted = " + registered);
        if (registered || context == null) {
            Log.e("ReceiverHelper", "registerReceiver: registered already or context null");
            return;
        }

        Collection<PluginApk> pluginApks = iFlex.getLoadedPlugins();
        if (null == pluginApks) {
            Log.e("ReceiverHelper", "registerReceiver: pluginApks null");
            return;
        }
        String packageName = iFlex.getContext().getPackageName();

        ClassLoader cl;

        for (PluginApk pluginApk : pluginApks) {
            cl = pluginApk.getClassLoader();
            PackageParser.Package aPackage = pluginApk.getPackage();
            if (null == aPackage.receivers || aPackage.receivers.size() <= 0) {
                continue;
            }
            if (null == pluginReceivers) {
                pluginReceivers = new ArrayMap<>();
            }

            for (PackageParser.Activity receiver : aPackage.receivers) {
                String receiverClassName = receiver.getComponentName().getClassName();
                // The mapping is recorded before the host check below, so a receiver the host
                // declares itself can still be resolved to its plugin.
                pluginReceivers.put(receiverClassName, pluginApk);
                ActivityInfo info = null;
                try {
                    // Looks the class name up under the host's package name; MATCH_ALL also
                    // matches disabled components. A hit means the host manifest declares this
                    // receiver, so it is left to that declaration and not registered dynamically.
                    info = iFlex.getContext().getPackageManager().getReceiverInfo(new ComponentName(packageName,
                            receiverClassName), PackageManager.MATCH_ALL);
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared in the host
                }

                if (null != info) {
                    Log.d("ReceiverHelper", "registerReceiver: Receiver has registered in host, ignore: " + info
                            .toString());
                    continue;
                }
                try {
                    final Class<? extends BroadcastReceiver> receiverClass =
                            (Class<? extends BroadcastReceiver>) cl.loadClass(receiverClassName);
                    // The holder is final so the anonymous Runnable can capture it, while its
                    // field stays writable for the instance created inside.
                    final ReceiverHolder holder = new ReceiverHolder();
                    // The receiver is read from the holder right after this call, so registration
                    // relies on the Runnable having run by then, which the true flag passed to
                    // MainThreadRunner is used for.
                    MainThreadRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                holder.receiver = receiverClass.newInstance();
                            } catch (InstantiationException e) {
                                Log.e("ReceiverHelper", "registerReceiver: error: failed to newInstance " +
                                        "receiverClass: " + receiverClass.getName(), e);
                            } catch (IllegalAccessException e) {
                                Log.e("ReceiverHelper", "registerReceiver: error: failed to newInstance " +
                                        "receiverClass: " + receiverClass.getName(), e);
                            }
                        }
                    }, true);

                    // register the receiver with each of its intent filters
                    for (PackageParser.ActivityIntentInfo activityIntentInfo : receiver.intents) {
                        // Each ActivityIntentInfo is used as an IntentFilter, so a receiver with
                        // three filters is registered three times with the same instance.
                        context.registerReceiver(holder.receiver, activityIntentInfo);
                        Log.d("ReceiverHelper", "registerReceiver: receiver : " + receiverClass.getName() + "," +
                                " intentFilter :" + activityIntentInfo);
                    }

                    // later calls skip registration
                    registered = true;
                } catch (ClassNotFoundException e) {
                    // A receiver class that the plugin's class loader cannot find is skipped, and
                    // the remaining receivers are still registered.
                    Log.e("ReceiverHelper", "registerReceiver: error: failed to load receiverClass: "
                            + receiverClassName, e);
                }
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
