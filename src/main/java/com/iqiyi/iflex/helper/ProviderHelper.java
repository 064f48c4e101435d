/*
 * Registers the content providers declared by loaded plugins with the running ActivityThread.
 * installProviders first collects each plugin's ProviderInfo list keyed by that plugin's context,
 * then calls the hidden ActivityThread.installContentProviders once per context. A static flag
 * makes later calls log and return. Plugins declaring no providers get no entry.
 */
package com.iqiyi.iflex.helper;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.util.Log;

import com.iqiyi.iflex.PluginApk;
import com.iqiyi.iflex.iFlex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderHelper {

   /**
    * Filled by preLoadProviders; a context seen again has its list replaced.
    */
   public static ConcurrentHashMap<Context, List<ProviderInfo>> providersByContext = new ConcurrentHashMap<>();
   private static boolean installed = false;

   public static void installProviders() {
      if (installed) {
          Log.e("ProviderHelper", "installProviders: has installed already");
         return;
      }
      preLoadProviders();
      Log.d("ProviderHelper", "installProviders: " + providersByContext);
      for (Context context : ((AbstractMap<Context, List<ProviderInfo>>) providersByContext).keySet()) {
         ReflectionHelper.invokeDeclaredMethod(ActivityThread.class,
                           "installContentProviders",
                           ActivityThread.currentActivityThread(),
                           new Class[]{Context.class, List.class},
                           new Object[]{context, providersByContext.get(context)});
      }
      // Set only after the loop, so an exception while installing leaves it false and a later call
      // collects and installs again.
      installed = true;
   }

   private static void preLoadProviders() {
      Log.d("ProviderHelper", "preLoadProvider...");
      Collection<PluginApk> pluginApks = iFlex.getLoadedPlugins();
      // With no loaded plugins nothing is collected and the install loop is empty, yet installed
      // still becomes true.
      if (pluginApks == null) {
         Log.e("ProviderHelper", "preLoadProvider: pluginApks null");
         return;
      }
      for (PluginApk apk : pluginApks) {
         PackageParser.Package pkg = apk.getPackage();
         List<ProviderInfo> providerInfos = new ArrayList<>();
         for (PackageParser.Provider provider : pkg.providers) {
            providerInfos.add(provider.info);
         }
         if (providerInfos.size() > 0) {
            providersByContext.put(apk.getPluginContext(), providerInfos);
         }
      }
   }
}
