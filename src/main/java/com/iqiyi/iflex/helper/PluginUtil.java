/*
 * Reflection helpers that let plugin code run inside the host process: building dex path elements
 * and prepending them to a class loader, adding plugin APK paths to an AssetManager and pointing
 * every live Resources at it, plus shims for binders, intents and activity relaunch across SDK
 * levels. The class-loader and resource steps cache reflective Field and Constructor objects in
 * static fields on first use. From N on, mergeResources stores the merged ResourcesImpl and the
 * ResourcesManager cache map, and refreshResourcesCache does nothing until that call has stored
 * both. Other methods query running processes or load plugins before a plugin component starts.
 */
package com.iqiyi.iflex.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.ResourcesManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.ResourcesImpl;
import android.content.res.ResourcesKey;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pools;

import com.iqiyi.iflex.handler.HookInstaller;
import com.iqiyi.iflex.iFlex;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class PluginUtil {

   /**
    * Written by the UI-thread task in loadAppCompatCheck and read back once that task has
    * finished.
    */
   static boolean isAppCompatPlugin = false;

   /**
    * A service belongs to the main process when it names no process or names the package itself,
    * which is Android's default process name.
    */
   public static final boolean isMainProcess(ServiceInfo serviceInfo) {
      return TextUtils.isEmpty(serviceInfo.processName) || (serviceInfo.applicationInfo.packageName.equals(serviceInfo.processName));
   }

   /**
    * Bundle.getBinder is public from API 18; older levels go through getIBinder, called
    * reflectively.
    */
   public static IBinder getBinder(Bundle bundle, String key) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
         return bundle.getBinder(key);
      } else {
         return (IBinder) ReflectionHelper.invokeMethodSafely(Bundle.class, bundle, "getIBinder", new Object[]{key});
      }
   }

   public static void putBinder(Bundle bundle, String key, IBinder value) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
         bundle.putBinder(key, value);
      } else {
         ReflectionHelper.invokeMethodSafely(Bundle.class, bundle, "putIBinder", key, value);
      }
   }

   public static ActivityThread getActivityThread() {
      ActivityThread thread = ActivityThread.currentActivityThread();
      Log.d("iFlex.PluginUtil", "getActivityThread: " + thread);
      return thread;
   }

   /**
    * Returns true only when activity.recreate() is used, from API 11. Below that it asks the
    * record's application thread to relaunch the activity for token with no pending results or
    * intents, logs any failure, and returns false even when the relaunch was scheduled.
    */
   public static boolean recreateActivity(Activity activity, Object record, Object token) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         activity.recreate();
         return true;
      }
      try {
         Object appThread = ReflectionHelper.invokeDeclaredMethod(record.getClass(), "getApplicationThread", record, new Class[0], (Object[]) null);
         ReflectionHelper.invokeDeclaredMethod(appThread.getClass(),
                                               "scheduleRelaunchActivity",
                                               appThread,
                                               new Class[] { IBinder.class, List.class, List.class,
                                                             int.class, boolean.class, Configuration.class },
                                               new Object[] { token, null, null, 0, false, null });
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   private static Field intentField;
   /**
    * intentField is cached from the first record's class, so later records are read through that
    * same field.
    */
   public static Intent getIntentFromRecord(Object record) {
      if (intentField == null) {
         try {
            intentField = ReflectionHelper.getDeclaredField(record.getClass(), "intent");
         } catch (NoSuchFieldException e) {
            intentField = null;
            e.printStackTrace();
         }
      }
      return (Intent) ReflectionHelper.readFieldValue(intentField, record);
   }

   /**
    * Returns one cookie per path. Below P the hidden addAssetPaths(String[]) adds all of them in
    * one reflective call; from P each path goes through addAssetPath, where 0 marks a path that
    * failed, which mergeResources checks.
    */
   public static int[] addAssetPaths(AssetManager am, String[] assets) {
      int[] results;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        results = ReflectionHelper.invokeDeclaredMethod(AssetManager.class, "addAssetPaths", am,
              new Class[]{String[].class}, new Object[]{assets});
      } else {
        results = new int[assets.length];
        for (int i = 0; i < assets.length; i++) {
          results[i] = addAssetPath(am, assets[i]);
        }
      }
      return results;
  }

   /**
    * Returns 0 for a null manager or an empty path, the same value AssetManager uses for a failed
    * add.
    */
   public static int addAssetPath(AssetManager am, String asset) {
      if (am != null && !TextUtils.isEmpty(asset)) {
         return am.addAssetPath(asset);
      }
      return 0;
   }

   /**
    * Creates the manager through its no-argument constructor reflectively, and returns null if
    * that throws.
    */
   public static AssetManager newAssetManager() {
      try {
         return AssetManager.class.newInstance();
      } catch (InstantiationException e) {
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      }
      return null;
   }

   private static Class dexElementClass;
   private static Constructor elementConstructor;
   /**
    * Builds a DexPathList.Element for an APK or directory, to be passed to injectDexElements. The
    * Element class and chosen constructor are cached. From P the constructor is looked up as
    * Element(DexFile, File); on O the second public constructor is taken; earlier levels take the
    * first and pass (File, boolean, File, DexFile). Reflection errors are rethrown unchanged
    * through sneakyThrow.
    */
   public static Object makeDexElement(File apk, boolean isDir, DexFile dex) {
      if (dexElementClass == null) {
         try {
            dexElementClass = Class.forName("dalvik.system.DexPathList$Element");
         } catch (ClassNotFoundException e) {
            throw sneakyThrow(e);
         }
      }
      Log.d("iFlex.PluginUtil", "makeDexElement: isDirectory = " + isDir + ", apk = " + apk + ", dexFile = " + dex);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         try {
            if (elementConstructor == null) {
               // Element(DexFile, File), wherever getConstructors lists it
               elementConstructor = dexElementClass.getConstructor(DexFile.class, File.class);
            }
            Class[] types = elementConstructor.getParameterTypes();
            Log.d("iFlex.PluginUtil", "makeDexElement: types = " + types);
            Log.d("iFlex.PluginUtil", "makeDexElement: types.length = " + types.length);

            return elementConstructor.newInstance(dex, apk);
         } catch (Throwable e) {
            throw sneakyThrow(e);
         }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         try {
            if (elementConstructor == null) {
               // On O the arguments below are passed as (DexFile, File), the order this index is
               // expected to match.
               elementConstructor = dexElementClass.getConstructors()[1];
            }
            return elementConstructor.newInstance(dex, apk);
         } catch (Throwable e) {
            throw sneakyThrow(e);
         }
      }

      try {
         if (elementConstructor == null) {
            elementConstructor = dexElementClass.getConstructors()[0];
         }
         if (isDir) {// isDirectory = true
            // public Element(File dir, boolean isDirectory, File zip, DexFile dexFile)
            return elementConstructor.newInstance(apk, isDir, null, null);
         } else {// apk is file, isDirectory = false
            // For a file, the APK serves as both the path and the zip, paired with its DexFile.
            return elementConstructor.newInstance(apk, isDir, apk, dex);
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   protected static Field pathListField;
   private static Field dexElementsField;

   /**
    * Reads pathList, declared on PathClassLoader's superclass, then its dexElements array, and
    * prepends the new elements. DexPathList searches elements in array order, so classes in the
    * new elements are found before the loader's own. Both fields are cached after the first
    * lookup.
    */
   public static void injectDexElements(ClassLoader loader, Object[] dexElements) throws IllegalAccessException {
      if (pathListField == null) {
         pathListField = ReflectionHelper.getDeclaredFieldOrNull(PathClassLoader.class.getSuperclass(), "pathList", true);
      }
      Object pathList = pathListField.get(loader);
      if (dexElementsField == null) {
         dexElementsField = ReflectionHelper.getDeclaredFieldOrNull(pathList.getClass(), "dexElements", true);
      }
      PluginUtil.concatArrays(pathList, dexElementsField, dexElements, true);
   }

   /**
    * From N, set by mergeResources to the ResourcesImpl behind the context's own Resources;
    * refreshResourcesCache puts it back into entries whose weak reference has cleared.
    */
   private static ResourcesImpl mergedResourcesImpl;
   private static ArrayMap<ResourcesKey, WeakReference<ResourcesImpl>> resourceImpls;

   /**
    * Adds assets to one AssetManager and installs it in every live Resources tracked by
    * ResourcesManager, or by the ActivityThread before KitKat. Below N a fresh manager is created;
    * from N the context's own manager is extended. Returns false if any path fails to add or any
    * reflective step throws, and true once every live Resources has been switched.
    */
   public static boolean mergeResources(Context context, ActivityThread at, String[] assets) {

      ResourcesManager rm = ResourcesManager.getInstance();
      AssetManager newAssetMgr = null;
      int[] newCookies;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
         newAssetMgr = PluginUtil.newAssetManager();
      } else {
         if (context != null) {
            newAssetMgr = context.getAssets();
         }
      }

      newCookies = addAssetPaths(newAssetMgr, assets);
      // Example: two paths giving cookies {3, 0} pass this check, then the loop below returns
      // false at i = 1.
      if (newCookies == null || newCookies.length <= 0) {
         Log.e("iFlex.PluginUtil", "mergeResources: addAssetPaths failed (all)");
         return false;
      }
      for (int i = 0; i < newCookies.length; i++) {
         if (newCookies[i] == 0) {
            Log.e("iFlex.PluginUtil", "mergeResources: addAssetPaths failed (" + i + ")");
            return false;
         }
      }
      try {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
             // Below P the string blocks of the newly added paths are loaded through the hidden
             // ensureStringBlocks.
             ReflectionHelper.getDeclaredMethod(AssetManager.class, "ensureStringBlocks", new Class[0]).invoke(newAssetMgr);
         }

         Collection<WeakReference<Resources>> references;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
               // If the field is absent, getDeclaredFieldOrNull yields null and the get call
               // throws NullPointerException, which is the signal to read mResourceReferences
               // instead.
               Field fMActiveResources = ReflectionHelper.getDeclaredFieldOrNull(ResourcesManager.class, "mActiveResources", false);
               ArrayMap<ResourcesKey, WeakReference<Resources>> map = (ArrayMap<ResourcesKey, WeakReference<Resources>>) fMActiveResources.get(rm);
               references = map.values();
            } catch (NullPointerException e) {
               // no mActiveResources field, fall back to mResourceReferences
               Field fResourceReferences = ReflectionHelper.getDeclaredFieldOrNull(ResourcesManager.class, "mResourceReferences", true);
               references = (Collection<WeakReference<Resources>>) fResourceReferences.get(rm);
            }
         } else {
            // Before KitKat the live Resources map is ActivityThread.mActiveResources, read from
            // at.
            Field fActiveResources = ReflectionHelper.getDeclaredFieldOrNull(ActivityThread.class, "mActiveResources", true);
            HashMap<Object, WeakReference<Resources>> map = (HashMap<Object, WeakReference<Resources>>) fActiveResources.get(at);
            references = map.values();
         }

         for (WeakReference<Resources> wr : references) {
            if (wr != null) {
               Resources resources = wr.get();
               if (resources != null) {
                  Log.d("iFlex.PluginUtil", "mergeResources: replace old mAssets in Resources:" + resources.toString());
                  try {
                     // The same null-field signal: Resources without its own mAssets field takes
                     // the catch below.
                     Field mAssets = ReflectionHelper.getDeclaredFieldOrNull(Resources.class, "mAssets", false);
                     mAssets.set(resources, newAssetMgr); // replace mAssets in Resources
                  } catch (NullPointerException e) {
                     // Resources without mAssets keep it in ResourcesImpl
                     Field mResourcesImplField = ReflectionHelper.getDeclaredFieldOrNull(Resources.class, "mResourcesImpl", true);
                     ResourcesImpl mResourcesImpl = (ResourcesImpl) mResourcesImplField.get(resources);
                     Field mAssets = ReflectionHelper.getDeclaredFieldOrNull(ResourcesImpl.class, "mAssets", false);
                     // mAssets is searched on ResourcesImpl first, then on its superclass.
                     if (mAssets == null) {
                       mAssets = ReflectionHelper.getDeclaredFieldOrNull(ResourcesImpl.class.getSuperclass(), "mAssets", true);
                     }

                     mAssets.set(mResourcesImpl, newAssetMgr); // replace mAssets in ResourcesImpl
                     // Remembers which ResourcesImpl serves the context's own Resources, for
                     // refreshResourcesCache.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (resources == context.getResources()) {
                           mergedResourcesImpl = mResourcesImpl;
                        }
                     }
                  }
                  // Applying the unchanged configuration again pushes it into the new AssetManager
                  // and refreshes values cached from the old one.
                  resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
                  // Each updated Resources is handed to iFlex in turn, so the last one iterated is
                  // the one it keeps.
                  iFlex.setResources(resources);
               }
            }
         }

         // Pooled TypedArrays were built against the old AssetManager; acquiring until null
         // empties the pool and drops them, so later ones are created fresh.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear mTypedArrayPool in Resources
            for (WeakReference<Resources> wr : references) {
               if (wr != null) {
                  Resources resources = wr.get();
                  if (resources != null) {
                     Field fTypedArrayPool = Resources.class.getDeclaredField("mTypedArrayPool");
                     fTypedArrayPool.setAccessible(true);
                     Pools.SynchronizedPool<TypedArray> typedArrayPool = (Pools.SynchronizedPool<TypedArray>) fTypedArrayPool.get(resources);
                     Method acquire = typedArrayPool.getClass().getMethod("acquire");
                     acquire.setAccessible(true);
                     while (true) {
                        Object typedArray = acquire.invoke(typedArrayPool);
                        if (typedArray == null) break;
                     }
                  }
               }
            }
         }

         // keep ResourcesManager.mResourceImpls for refreshResourcesCache()
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Field fMResourceImpls = ResourcesManager.class.getDeclaredField("mResourceImpls");
            fMResourceImpls.setAccessible(true);
            resourceImpls = (ArrayMap<ResourcesKey, WeakReference<ResourcesImpl>>) fMResourceImpls.get(rm);
         }
      } catch (Throwable e) {
         e.printStackTrace();
         return false;
      }

      return true;
   }

   /**
    * Does nothing below N or until mergeResources has stored both the map and the merged
    * implementation.
    */
   public static void refreshResourcesCache() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
         return;
      }
      if ((resourceImpls == null) || (mergedResourcesImpl == null)) {
         return;
      }
      Set<ResourcesKey> sKeys = resourceImpls.keySet();
      for (ResourcesKey key : sKeys) {
         WeakReference<ResourcesImpl> wr = resourceImpls.get(key);
         // Only cleared references are replaced; null entries and live implementations stay as
         // they are.
         if (wr != null && wr.get() == null) {
            Log.d("iFlex.PluginUtil", "refreshResourcesCache: A null ResourcesImpl in weakRef of ResourcesManager.mResourceImpls found, reset with sMergedResourcesImpl");
            resourceImpls.put(key, new WeakReference<ResourcesImpl>(mergedResourcesImpl));
         }
      }
   }

   /**
    * Replaces the array in the given field of owner with a new one of the same component type.
    * Example: old [A, B] with extra [X] gives [X, A, B] when toFront is true and [A, B, X]
    * otherwise. The parameter named pathListField holds the dexElements field here.
    */
   private static void concatArrays(Object owner, Field pathListField, Object[] extraElements, boolean toFront) throws IllegalAccessException {
      Object[] elements = (Object[]) pathListField.get(owner);
      // Keeping the component type lets the result be stored back into a field typed as an Element
      // array.
      @SuppressWarnings("ImplicitArrayToString") Object[] newElements = (Object[]) Array.newInstance(elements.getClass().getComponentType(), elements.length + extraElements.length);
      if (toFront) {
         System.arraycopy(extraElements, 0, newElements, 0, extraElements.length);
         System.arraycopy(elements, 0, newElements, extraElements.length, elements.length);
      } else {
         System.arraycopy(elements, 0, newElements, 0, elements.length);
         System.arraycopy(extraElements, 0, newElements, elements.length, extraElements.length);
      }
      pathListField.set(owner, newElements);
   }

   @SuppressWarnings("finally")
   public static boolean loadAppCompatCheck(final String clsName) {
      // Reset first so a result from an earlier call is never returned.
      isAppCompatPlugin = false;
      if (TextUtils.isEmpty(clsName)) {
         return isAppCompatPlugin;
      }
      // The activity is instantiated on the main thread, waiting for the result.
      MainThreadRunner.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              try {
                  isAppCompatPlugin = (HookInstaller.getPluginForActivity(clsName).getClassLoader().loadClass(clsName).newInstance()
                          instanceof AppCompatActivity);
              } catch (Exception e) {
                  isAppCompatPlugin = false;
                  e.printStackTrace();
              }
          }
      }, true);

      return isAppCompatPlugin;
   }

   /**
    * Returns the text after '>' in a category starting with that character, or null when the
    * intent, its categories or such a category is missing. Example: categories
    * {"android.intent.category.DEFAULT", ">com.x.Act"} give "com.x.Act".
    */
   public static String unwrapIntent(Intent intent) {
      Log.d("iFlex.PluginUtil", "unwrapIntent...");
      if (intent == null) {
         return null;
      }
      Set<String> categories = intent.getCategories();
      if (categories == null) {
         return null;
      }
      for (String c : categories) {
         if (c.charAt(0) == '>') {
            return c.substring(1);
         }
      }
      return null;
   }

   /**
    * Loads plugins only when a plugin component starts in a process where iFlex reports nothing
    * loaded; host components return at once.
    */
   public static void ensurePluginLoaded(boolean isPluginComponent) {
      Log.d("iFlex.PluginUtil", "ensurePluginLoaded...");
      if (!isPluginComponent) { // Not a plugin component, do nothing
         Log.d("iFlex.PluginUtil", "ensurePluginLoaded: Launching a host component, ignore.");
         return;
      }

      boolean hasLoaded = iFlex.hasLoaded();
      Log.d("iFlex.PluginUtil", "ensurePluginLoaded: hasLoaded = " + hasLoaded);
      if (!hasLoaded) {
         Log.d("iFlex.PluginUtil", "ensurePluginLoaded: Launching a plugin component in a new process, load plugins for it.");
         iFlex.loadPlugin();
      }
   }

   /**
    * Compares processName exactly with each running app process reported by ActivityManager.
    */
   public static boolean isProcessRunning(Context context, String processName) {
       if (context == null || TextUtils.isEmpty(processName)) {
           Log.e("iFlex.PluginUtil", "isProcessRunning: params null");
           return false;
       }
       ActivityManager amgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
       List<ActivityManager.RunningAppProcessInfo> procInfos = amgr.getRunningAppProcesses();
       for (ActivityManager.RunningAppProcessInfo info : procInfos) {
           if (processName.equals(info.processName)) {
               return true;
           }
       }
       return false;
   }

   /**
    * Looks for the process named after the package with the suffix ":service".
    */
   public static boolean isServiceProcessRunning() {
       String proc = iFlex.getContext().getPackageName() + ":service";
       return PluginUtil.isProcessRunning(iFlex.getContext(), proc);
   }

   @SuppressWarnings({"unchecked", "TryFinallyCanBeTryWithResources"})
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
      throw (T) ex;
   }
}
