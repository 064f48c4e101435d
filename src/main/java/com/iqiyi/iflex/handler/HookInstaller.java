/*
 * Redirects plugin activity launches through stub activities declared by the host, then turns each
 * stub back into the real plugin activity when it is created. It does this by replacing the
 * ActivityThread's Instrumentation with itself and installing ActivityMessageHandler as the
 * callback of the thread's main handler. execStartActivity rewrites the outgoing intent to a stub
 * component, and newActivity builds the real class. callActivityOnCreate then swaps in the
 * plugin's application, base context, orientation and view-constructor cache. Stub slots are
 * leased from static tables and returned by callActivityOnDestroy, so allocation and recycling
 * must stay in step. All other work is delegated to the Instrumentation that was installed before
 * the hook.
 */
package com.iqiyi.iflex.handler;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.iqiyi.iflex.PluginApk;
import com.iqiyi.iflex.helper.PluginUtil;
import com.iqiyi.iflex.helper.ReflectionHelper;
import com.iqiyi.iflex.iFlex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HookInstaller extends Instrumentation {
    /**
     * Plugin activity infos keyed by the plugin activity class name, filled by registerActivities;
     * the first entry registered for a name wins.
     */
    static ConcurrentHashMap<String, ActivityInfo> loadedActivities;

    /**
     * Number of taskAffinity groups; each group has its own stub set, so at most two distinct
     * non-default affinities can be in use at once.
     */
    private static final int TASK_AFFINITY_COUNT = 2;

    /**
     * Set to true after the first AppCompatActivity passes through callActivityOnCreate, and never
     * reset.
     */
    private static volatile boolean appCompatInitialized = false;

    /**
     * The Instrumentation that was in ActivityThread before the hook; every overridden method ends
     * by delegating to it.
     */
    private static Instrumentation baseInstrumentation;
    /**
     * The single installed hook; hookInstrumentation reuses it so the Instrumentation is never
     * wrapped twice.
     */
    private static HookInstaller hookInstance;
    private static ActivityMessageHandler messageHandler;

    /**
     * Plugin class names occupying non-standard stubs without an affinity: 30 slots, in three runs
     * of 10 (singleTop, singleTask, singleInstance), indexed by getLaunchModeIndex.
     */
    private static String[] nonTaskAffinityStubs;
    /**
     * Per-affinity-group slots for non-standard stubs: each group gets 9 slots, in three runs of 3
     * in the same launch-mode order.
     */
    private static String[][] taskAffinityStubs;
    /**
     * Affinity name bound to each group index; a null entry means the group is free.
     */
    private static String[] taskAffinities;
    /**
     * For each affinity group, the standard-mode plugin classes launched into it; a class is added
     * once per launch, so duplicates are expected.
     */
    private static List<String>[] standardTaskAffinityActivities;

    /**
     * The host's LayoutInflater constructor map, saved while a plugin's map is installed so it can
     * be put back when a host activity is created.
     */
    private static HashMap<String, Constructor<? extends View>> hostViewConstructorCache;

    /**
     * Private so that hookInstrumentation is the only way in; it publishes both the base and the
     * instance into static state.
     */
    private HookInstaller(Instrumentation base) {
        baseInstrumentation = base;
        hookInstance = this;
    }

    public static  Instrumentation getBaseInstrumentation() {
        return baseInstrumentation;
    }

    /**
     * Rewrites a plugin intent to target a stub before the system sees it. It also makes sure the
     * message handler hook is still in place, because the launch is later handled on the main
     * thread's handler.
     */
    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, final Intent intent, int requestCode, Bundle options) {
        Log.d("iFlex.IntrmntWrpr", "execStartActivity...");

        wrapIntent(intent);

        ensureHookMessageHandler(iFlex.getActivityThread());
        return baseInstrumentation.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    /**
     * Creates the activity for a stub launch. On API 28 and above, ActivityMessageHandler may
     * report an ActivityInfo whose targetActivity replaces the class name the system passed in.
     * Below API 28, the name is used as given.
     */
    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // -->  target activity : name from the AndroidManifest.xml
        final String[] targetClassName = { className };

        Log.d("iFlex.IntrmntWrpr", "newActivity: in: " + className );
        // A stub under StandardRemote runs in another process, so plugins must be loaded there
        // before any plugin class can be found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (className != null && className.contains("com.iqiyi.iflex.core.StandardRemote")) {
                Log.d("iFlex.IntrmntWrpr", "newActivity: remote process ensurePluginLoaded");
                PluginUtil.ensurePluginLoaded(true);
            }
            // The callback runs only if the handler has an ActivityInfo for this intent; otherwise
            // targetClassName keeps the system's class name.
            ActivityMessageHandler.dispatchActivityInfo(intent, new ActivityMessageHandler.ActivityInfoCallback() {
                @Override
                public void onActivityInfo(ActivityInfo activityInfo) {
                    targetClassName[0] = activityInfo.targetActivity;
                }
            });

            // The marker extra set here is read later by callActivityOnCreate and
            // callActivityOnDestroy to decide whether the plugin's window attributes apply and
            // whether a stub slot must be freed.
            if (getPluginForActivity(targetClassName[0]) != null) {
                final String pluginClass = PluginUtil.unwrapIntent(intent);
                Log.d("iFlex.IntrmntWrpr", "newActivity: PLUGIN_ONLY pluginClass : " + pluginClass);
                if (!TextUtils.isEmpty(pluginClass)) {
                    intent.putExtra("iflex_intent_key_register_in_plugin_only", true);
                }
            }
        }

        Activity newActivity = null;
        Log.d("iFlex.IntrmntWrpr", "newActivity, getPluginApk(targetClassName[0]): " + getPluginForActivity(targetClassName[0]));
        // With one shared class loader, the system's loader already sees plugin classes. With
        // several loaders, the host loader is tried first and the owning plugin's loader is used
        // only when the class is not found there.
        if (!iFlex.isMultiClassLoader()) {
            newActivity = baseInstrumentation.newActivity(cl, targetClassName[0], intent);
        } else {
            try {
                cl.loadClass(targetClassName[0]);
                newActivity = baseInstrumentation.newActivity(cl, targetClassName[0], intent);
            } catch (ClassNotFoundException ignored) {
                newActivity = baseInstrumentation.newActivity(getPluginForActivity(targetClassName[0]).getClassLoader(), targetClassName[0], intent);
            }
        }

        Log.d("iFlex.IntrmntWrpr", "newActivity, iFlex.getResources() : " + iFlex.getResources() );
        // Replaces the activity's resources with the combined resources from iFlex, so that plugin
        // resource ids resolve inside the stub.
        if (null != iFlex.getResources()) {
            try {
                ReflectionHelper.writeDeclaredField(ContextThemeWrapper.class, newActivity, "mResources", iFlex.getResources());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newActivity;
    }

    /**
     * Makes a plugin activity behave as if it ran in its own app before its onCreate runs. The
     * fields are rewritten before delegating so that code in onCreate already sees the plugin
     * application and context.
     */
    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        Log.d("iFlex.IntrmntWrpr", "callActivityOnCreate...");

        // Refreshes the resources cache first, since the context swapped in below depends on it.
        PluginUtil.refreshResourcesCache();

        PluginApk plugin = getPluginForActivity(activity.getClass().getName());
        if (null != plugin) {
            // make getApplication() return the plugin application
            if (plugin.getApplication() != null) {
                try {
                    Log.d("iFlex.IntrmntWrpr", "callActivityOnCreate: apply plugin application: " + plugin.getApplication());
                    ReflectionHelper.writeDeclaredField(Activity.class, activity, "mApplication", plugin.getApplication());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // use the plugin context as the activity's base context
            try {
                Log.d("iFlex.IntrmntWrpr", "callActivityOnCreate: apply plugin base context: " + plugin.getPluginContext());
                // mBase is written through both ContextWrapper and ContextThemeWrapper; each write
                // is attempted separately through the helper, and any exception is only printed.
                ReflectionHelper.writeDeclaredField(ContextWrapper.class, activity, "mBase", plugin.getPluginContext());
                ReflectionHelper.writeDeclaredField(ContextThemeWrapper.class, activity, "mBase", plugin.getPluginContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Window attributes are copied from the plugin's manifest only when the activity
            // exists in the plugin alone. If the host or another app declares it, its own
            // declaration already applies.
            if (!iFlex.isUseHostOrientation()) {
                // 根据插件Activity申明来恢复Window属性和横竖屏方向
                Intent fitIntent = activity.getIntent();
                boolean isRegisterInPluginOnly = false;
                if (null != fitIntent) {
                    isRegisterInPluginOnly = fitIntent.getBooleanExtra("iflex_intent_key_register_in_plugin_only", false);
                }
                if (isRegisterInPluginOnly) {
                    ActivityInfo info = loadedActivities.get(activity.getClass().getName());
                    if (null != info) {
                        activity.getWindow().setSoftInputMode(info.softInputMode);
                        activity.setRequestedOrientation(info.screenOrientation);
                    }
                } else {
                    Log.w("iFlex.IntrmntWrpr", "callActivityOnCreate: Plugin Activity{" + activity.getClass().getName() + "} has registered in host or other app, ignore window attributes from plugin.");
                }
            } else { // enable isUseHostOrientation
                // A negative orientation from iFlex means no host orientation was set, so the
                // activity keeps its requested orientation.
                if (iFlex.getOrientation() >= 0) {
                    activity.setRequestedOrientation(iFlex.getOrientation());
                }
            }
        }

        // This also runs for host activities (plugin null), so that the host's view constructor
        // cache is put back after a plugin activity.
        updateViewConstructorCache(plugin);

        // Code in the activity or a library may replace the activity's mInstrumentation; putting
        // the hook back keeps later launches from this activity going through wrapIntent.
        if (hookInstance != null) {
            try {
                Field mInstrumentation = ReflectionHelper.getDeclaredFieldOrNull(Activity.class, "mInstrumentation", true);
                Object currentInstrumentation = mInstrumentation.get(activity);
                if (currentInstrumentation != hookInstance) {
                    Log.w("iFlex.IntrmntWrpr", "restore instrumentation, clear " + currentInstrumentation);
                    mInstrumentation.set(activity, hookInstance);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        baseInstrumentation.callActivityOnCreate(activity, icicle);

        if (null != activity && activity instanceof AppCompatActivity) {
            if (!appCompatInitialized) {
                appCompatInitialized = true;
            }
        }
    }

    /**
     * Frees the stub slot of a finishing plugin-only activity so another plugin activity can reuse
     * it. Activities destroyed for a configuration change are not finishing and keep their slot.
     */
    @Override
    public void callActivityOnDestroy(Activity activity) {
        if (activity.isFinishing()) {
            if (null != HookInstaller.loadedActivities) {
                String activityName = activity.getClass().getName();
                ActivityInfo info = loadedActivities.get(activityName);
                if (null != info) {
                    // 恢复桩Activity资源
                    Intent fitIntent = activity.getIntent();
                    boolean isRegisterInPluginOnly = false;
                    if (null != fitIntent) {
                        isRegisterInPluginOnly = fitIntent.getBooleanExtra("iflex_intent_key_register_in_plugin_only", false);
                    }
                    if (isRegisterInPluginOnly) {
                        recycleStubActivity(info, activityName);
                    }
                }
            }
        }

        baseInstrumentation.callActivityOnDestroy(activity);
    }

    /**
     * Swaps ActivityThread.mInstrumentation for the hook. If the hook already exists, that
     * instance is reused and its saved base is left unchanged. Nothing is written when the hook is
     * already the current Instrumentation. Any reflection error becomes a RuntimeException.
     */
    public static void hookInstrumentation() {
        Log.d("iFlex.IntrmntWrpr", "hookInstrumentationAndHandler...");
        ActivityThread activityThread = iFlex.getActivityThread();
        Field mInstrumentation = null;
        try {
            mInstrumentation = ReflectionHelper.getDeclaredField(ActivityThread.class, "mInstrumentation");

            Instrumentation instrumentation = (Instrumentation) mInstrumentation.get(activityThread);
            HookInstaller newInstr = null != hookInstance ? hookInstance : new HookInstaller(instrumentation);
            if (newInstr != instrumentation) {
                mInstrumentation.set(activityThread, newInstr);
                Log.d("iFlex.IntrmntWrpr", "hookInstrumentationAndHandler: " + instrumentation + " -> " + newInstr);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to replace instrumentation for ActivityThread: " + activityThread);
        }
    }

    // Adds the given plugin activity infos, keeping entries that are already registered
    public static boolean registerActivities(HashMap<String, ActivityInfo> activityInfoHashMap) {
        // Returns true whenever the input map is non-empty, even if every entry was skipped as a
        // duplicate, empty name or null info; returns false only for a null or empty map.
        if (null != activityInfoHashMap && activityInfoHashMap.size() > 0) {
            if (null == HookInstaller.loadedActivities) {
                HookInstaller.loadedActivities = new ConcurrentHashMap<>();
            }

            Iterator<String> iter = activityInfoHashMap.keySet().iterator();
            while (iter.hasNext()) {
                final String name = iter.next();
                if (!TextUtils.isEmpty(name)) {
                    if (!HookInstaller.loadedActivities.containsKey(name)) {
                        if (null != activityInfoHashMap.get(name)) {
                            HookInstaller.loadedActivities.put(name, activityInfoHashMap.get(name));
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Below API 24, LayoutInflater keeps one static constructor cache keyed by class name, so a
     * view class from one plugin loader could be reused for another. Each owner therefore keeps
     * its own map, and the map is swapped when the activity's owner changes. If the current map
     * already belongs to the starting plugin, nothing changes.
     */
    @SuppressWarnings("unchecked")
    private void updateViewConstructorCache(PluginApk plugin) {
        // Nothing to do on Android 7.0 (API 24) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }
        Log.d("iFlex.IntrmntWrpr", "updateViewConstructorCache: pluginApk: " + plugin);
        // This is a map of `prefix-full class name` to `constructor`
        HashMap<String, Constructor<? extends View>> sConstructorMap = (HashMap<String, Constructor<? extends View>>)
                ReflectionHelper.readFieldOrNull(null, LayoutInflater.class, "sConstructorMap", true);
        // Identifies the current map's owner by a marker key; resolveClassLoader may also tag an
        // empty map with a marker as a side effect.
        ClassLoader classLoader = resolveClassLoader(sConstructorMap, plugin);
        Log.d("iFlex.IntrmntWrpr", "updateViewConstructorCache: curr sConstructorMap's loader: " + classLoader);
        if (null != plugin) {
            // The current map belongs to the host (host marker, or a loader that is not a plugin
            // loader), so the host map is saved before the plugin's map is installed.
            if (null == classLoader || !(classLoader instanceof PluginApk.PluginClassLoader)) {
                hostViewConstructorCache = sConstructorMap;
                ReflectionHelper.writeFieldQuietly(null, LayoutInflater.class, "sConstructorMap", plugin.getViewConstructors());
                Log.d("iFlex.IntrmntWrpr", "updateViewConstructorCache: apply plugin view constructor cache: " + plugin.getViewConstructors());
            } else {
                // The cache belongs to another plugin. The current map is handed back to that
                // plugin, then this plugin's own map is installed.
                if (((PluginApk.PluginClassLoader)classLoader).getPlugin() != plugin) {
                    ((PluginApk.PluginClassLoader)classLoader).getPlugin().setViewConstructors(sConstructorMap);
                    ReflectionHelper.writeFieldQuietly(null, LayoutInflater.class, "sConstructorMap", plugin.getViewConstructors());
                    Log.d("iFlex.IntrmntWrpr", "updateViewConstructorCache: apply plugin view constructor cache: " + plugin.getViewConstructors());
                }
            }
        } else {
            // A host activity is being created. Only a map owned by a plugin has to be handed
            // back; a host-owned map stays as it is.
            if (classLoader == null || !(classLoader instanceof PluginApk.PluginClassLoader)) {
                // 没有变化，已被归入宿主，或者本次没有启动过插件
            } else {
                ((PluginApk.PluginClassLoader)classLoader).getPlugin().setViewConstructors(sConstructorMap);
                ReflectionHelper.writeFieldQuietly(null, LayoutInflater.class, "sConstructorMap", hostViewConstructorCache);
                Log.d("iFlex.IntrmntWrpr", "updateViewConstructorCache: apply host view constructor cache: " + hostViewConstructorCache);
            }
        }
    }

    /**
     * Resolve the possible class loader of the given view constructors
     *
     * @param cachedConstructors the view constructors fetched from the {@link LayoutInflater}
     * @return the possible class loader of the given view constructors
     */
    private ClassLoader resolveClassLoader(
            HashMap<String, Constructor<? extends android.view.View>> cachedConstructors,
            PluginApk plugin) {

        // Owners are checked in order: the host marker key first, then the given plugin's package
        // name, then each loaded plugin's package name. A map with none of these keys throws
        // IllegalStateException.
        if (cachedConstructors.size() == 0) {
            // An empty cache is marked as belonging to the host, or to the given plugin if there is one.
            if (plugin == null) {
                // The marker keys hold null values; only the key matters, and LayoutInflater has
                // to skip them when looking up real class names.
                cachedConstructors.put("iFlex_HOST_VIEW_CONSTRUCTOR", null);
                return null;
            } else {
                cachedConstructors.put(plugin.getPackageName(), null);
                return plugin.getClassLoader();
            }
        }
        if (cachedConstructors.containsKey("iFlex_HOST_VIEW_CONSTRUCTOR")) {
            return null;
        }
        // Find out which plugin the cached constructors belong to.
        if (plugin != null) {
            if (cachedConstructors.containsKey(plugin.getPackageName())) {
                return plugin.getClassLoader();
            }
        }
        for (PluginApk loadedPlugin : iFlex.getLoadedPlugins()) {
            if (cachedConstructors.containsKey(loadedPlugin.getPackageName())) {
                return loadedPlugin.getClassLoader();
            }
        }
        throw new IllegalStateException("Unrecognized classLoader in sConstructorMap: " + cachedConstructors);
    }

    /**
     * Installs ActivityMessageHandler as the Handler.mCallback of ActivityThread.mH. It reinstalls
     * when no handler was ever created or when something else has replaced the callback. A new
     * handler instance is created each time a reinstall is needed. Reflection failures become a
     * RuntimeException.
     */
    public static void ensureHookMessageHandler(ActivityThread activityThread) {
        Log.d("iFlex.IntrmntWrpr", "ensureHookMessageHandler...");
        try {
            Handler mHHandler = (Handler) ReflectionHelper.readField(activityThread, activityThread.getClass(), "mH");
            boolean needHook = false;
            Field mhField = ReflectionHelper.getDeclaredField(Handler.class, "mCallback");
            if (messageHandler == null) {
                needHook = true;
            } else {
                Object callback = mhField.get(mHHandler);
                if (callback != messageHandler) needHook = true;
            }
            if (needHook) {
                messageHandler = new ActivityMessageHandler();
                mhField.set(mHHandler, messageHandler);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to replace message handler for activityThread: " + activityThread);
        }
    }

    /**
     * For a plugin activity, stores the real class in a category prefixed with '>' and points the
     * component at a stub in the host package. Intents for host or system activities are left
     * untouched.
     */
    private void wrapIntent(Intent intent) {
        Log.d("iFlex.IntrmntWrpr", "wrapIntent: " + intent);

        ActivityInfo pluginInfo = getPluginActivityInfo(intent);
        if (pluginInfo != null) {
            Log.d("iFlex.IntrmntWrpr", "wrapIntent: targetActivity: " + pluginInfo.targetActivity);
        }

        if (pluginInfo == null) {
            return;
        }
        String pluginActivityClazz;
        // An info without a targetActivity leaves the intent unchanged, so it is launched as is.
        if (!TextUtils.isEmpty(pluginActivityClazz = pluginInfo.targetActivity)) {
            intent.addCategory('>' + pluginActivityClazz);

            String stubActivityClazz = dispatchStubActivity(pluginInfo);
            Log.d("iFlex.IntrmntWrpr", "wrapIntent: plugin {" + pluginActivityClazz + "} -> stub {" + stubActivityClazz + "}");
            intent.setComponent(new ComponentName(iFlex.getContext(), stubActivityClazz));
        }
    }

    /**
     * Decides whether an intent targets a plugin activity and returns its registered info, or null
     * for anything the host or the system can start. As a side effect, it may retarget an explicit
     * intent to a same-named host component.
     */
    private ActivityInfo getPluginActivityInfo(Intent intent) {
        Log.d("iFlex.IntrmntWrpr", "getPluginActivityInfo...");
        if (intent == null) {
            return null;
        }
        String pluginActivityClazz = null;
        ComponentName componentName = intent.getComponent();
        if (componentName == null) {
            // An implicit intent that the host or another app can resolve is left to the system.
            componentName = intent.resolveActivity(iFlex.getContext().getPackageManager());
            if (componentName != null) {
                Log.d("iFlex.IntrmntWrpr", "getPluginActivityInfo: Return null cause host contains: " + componentName);
                // system implicit activity or implicit stuffs inside host.
                return null;
            }
            // try to use plugin className in case action type requests and host doesn't resolve
            pluginActivityClazz = resolvePluginTargetClass(intent);

            // it is plugin implicit activity
            if (pluginActivityClazz == null) {
                Log.d("iFlex.IntrmntWrpr", "getPluginActivityInfo: Return null cause plugin cannot resolve: " + componentName);
                return null;
            }
        } else {
            //检查2-Host是否有该Activity; 3-该Activity是否由Manifest文件注册在Host中
            ResolveInfo ri = iFlex.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL);
            if (ri != null) {
                Log.d("iFlex.IntrmntWrpr", "getPluginActivityInfo: Return null cause host or other app contains: " + ri);
                // host has the activity info
                return null;
            }

            // if the host registers a component with the same class name, launch the host's one
            ComponentName newCN = new ComponentName(iFlex.getContext().getPackageName(), componentName.getClassName());
            Intent newIntent = new Intent();
            newIntent.setComponent(newCN);
            ResolveInfo ri2 = iFlex.getContext().getPackageManager().resolveActivity(newIntent, PackageManager.MATCH_ALL);
            if (ri2 != null) {
                // host has this registered component
                intent.setComponent(newCN);
                Log.d("iFlex.IntrmntWrpr", "getPluginActivityInfo: Return null cause host contains: " + ri2);
                return null;
            }

            pluginActivityClazz = componentName.getClassName();

            // A component already in the core stub package is an earlier wrapped launch; the
            // plugin class is recovered from the intent rather than the stub's name.
            if (pluginActivityClazz.startsWith("com.iqiyi.iflex.core.")) {
                pluginActivityClazz = PluginUtil.unwrapIntent(intent);
            }
        }

        if (null == loadedActivities) {
            Log.e("iFlex.IntrmntWrpr", "getPluginActivityInfo: sLoadedActivities null");
            return null;
        }

        return loadedActivities.get(pluginActivityClazz);
    }

    /**
     * The first loaded plugin, in iteration order, whose own resolveActivity matches the intent
     * wins. Its targetActivity, not name, is returned, so it must match the keys of
     * loadedActivities.
     */
    private String resolvePluginTargetClass(Intent intent) {
        if (intent == null) {
            return null;
        }
        for (PluginApk plugin : iFlex.getLoadedPlugins()) {
            ResolveInfo ri = plugin.resolveActivity(intent, 0);
            if (null != ri) {
                return ri.activityInfo.targetActivity;
            }
        }
        return null;
    }

    /**
     * Chooses the stub class for a plugin activity. Standard mode maps to a shared stub chosen by
     * affinity group and by translucency and AppCompat. Other modes lease a dedicated slot through
     * allocateStubActivity. A null info yields Standard1, and an empty targetActivity yields null.
     */
    private String dispatchStubActivity(ActivityInfo info) {
        // It should not happen.
        if (info == null) {
            Log.w("iFlex.IntrmntWrpr", "dispatchStubActivity: activityInfo is null, probably something wrong! " +
                    "Just return a standard mode stub activity.");

            logStubUsage();

            return "com.iqiyi.iflex.core.Standard1";
        }
        String pluginActivityClazz = info.targetActivity;
        Log.d("iFlex.IntrmntWrpr", "dispatchStubActivity in: pluginActivityClazz = " + pluginActivityClazz);
        if (TextUtils.isEmpty(pluginActivityClazz)) {
            return null;
        }
        // getTaskAffinityGid only finds a group; the group is claimed when taskAffinities is
        // written below or in allocateStubActivity.
        int taskAffinityGid = getTaskAffinityGid(info);
        Log.d("iFlex.IntrmntWrpr", "dispatchStubActivity: get taskAffinityGid = " + taskAffinityGid);

        String stubActivityClazz = null;

        // Any class whose name contains RemoteActivity goes to the single remote-process stub,
        // whatever its launch mode or affinity.
        if (pluginActivityClazz.contains("RemoteActivity")) {
            return "com.iqiyi.iflex.core.StandardRemote$0";
        }

        if (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
            // The plugin theme is applied to a fresh host theme only to read two window flags, so
            // the stub can match the plugin's translucency and full-screen setting.
            Resources.Theme activityTheme = iFlex.getContext()
                    .getResources().newTheme();
            activityTheme.applyStyle(info.getThemeResource(), true);
            TypedArray attributes = activityTheme.obtainStyledAttributes(
                    new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowFullscreen});
            boolean isTranslucent = attributes.getBoolean(0, false);
            boolean isFullScreen = attributes.getBoolean(1, false);
            attributes.recycle();
            Log.d("iFlex.IntrmntWrpr", "dispatchStubActivity: translucent = " + isTranslucent + ", isFullScreen = " + isFullScreen);
            if (taskAffinityGid >= 0) {
                if (standardTaskAffinityActivities == null) {
                    standardTaskAffinityActivities = (List<String>[]) new List[TASK_AFFINITY_COUNT];
                }
                List<String> standardTaskAffinityActivitiesList = standardTaskAffinityActivities[taskAffinityGid];
                if (standardTaskAffinityActivitiesList == null) {
                    standardTaskAffinityActivities[taskAffinityGid] = new ArrayList<String>();
                    standardTaskAffinityActivitiesList = standardTaskAffinityActivities[taskAffinityGid];
                }

                stubActivityClazz = "com.iqiyi.iflex.core.StandardTA" + taskAffinityGid;

                taskAffinities[taskAffinityGid] = info.taskAffinity;
                Log.d("iFlex.IntrmntWrpr", "dispatchStubActivity: dispatch taskAffinity group id: "
                        + taskAffinityGid + " ---> " + info.taskAffinity);

                // Standard stubs are shared, so no slot is taken; the class is only recorded so
                // the group stays claimed until every such activity is recycled.
                standardTaskAffinityActivitiesList.add(pluginActivityClazz);
            } else {
                stubActivityClazz = "com.iqiyi.iflex.core.Standard";
            }
            // API 28+ has separate stubs for translucent fullscreen activities
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (isTranslucent && isFullScreen) {
                    stubActivityClazz += ("$" + (PluginUtil.loadAppCompatCheck(pluginActivityClazz) ? 4 : 3));
                } else if (isTranslucent) {
                    boolean isAppCompat = PluginUtil.loadAppCompatCheck(pluginActivityClazz);
                    Log.d("iFlex.IntrmntWrpr", "dispatchStubActivity: isAppCompat = " + isAppCompat);

                    stubActivityClazz += ("$" + (isAppCompat ? 2 : 1));
                } else {
                    stubActivityClazz += ("$" + 0);
                }
            } else {
                if (isTranslucent) {
                    boolean isAppCompat = PluginUtil.loadAppCompatCheck(pluginActivityClazz);
                    Log.d("iFlex.IntrmntWrpr", "dispatchStubActivity: isAppCompat = " + isAppCompat);

                    stubActivityClazz += ("$" + (isAppCompat ? 2 : 1));
                } else {
                    stubActivityClazz += ("$" + 0);
                }
            }
        } else {
            stubActivityClazz = allocateStubActivity(info, taskAffinityGid);
        }

        return stubActivityClazz;
    }

    /**
     * Leases a slot for a singleTop, singleTask or singleInstance activity. The slot's index in
     * its launch-mode run becomes the stub suffix. For example, singleTask with no affinity reads
     * slots 10 to 19 and, if slot 12 is the first free one, returns SingleTask$2. With affinity
     * group 1, it reads slots 3 to 5 of that group and returns SingleTaskTA1$n.
     */
    private String allocateStubActivity(ActivityInfo info, int taskAffinityGid) {
        String pluginActivityClazz = info.targetActivity;
        Log.d("iFlex.IntrmntWrpr", "getUnusedNonStandardActivityId in: pluginActivityClazz = " + pluginActivityClazz +
                ", taskAffinityGid = " + taskAffinityGid);
        boolean hasTaskAffinity = taskAffinityGid >= 0;
        int idInGroup = -1;
        int usedId = -1;
        int count = !hasTaskAffinity ? 10 : 3;
        int countAllGroup = 3 * count;
        String[] stubActivities = null;
        if (hasTaskAffinity) {
            if (taskAffinityStubs == null) {
                taskAffinityStubs = new String[TASK_AFFINITY_COUNT][];
            }
            stubActivities = taskAffinityStubs[taskAffinityGid];
            if (stubActivities == null) {
                taskAffinityStubs[taskAffinityGid] = new String[countAllGroup];
                stubActivities = taskAffinityStubs[taskAffinityGid];
            }
        } else {
            if (nonTaskAffinityStubs == null) {
                nonTaskAffinityStubs = new String[countAllGroup];
            }
            stubActivities = nonTaskAffinityStubs;
        }

        String[] selectionArray = stubActivities;

        if (!hasTaskAffinity) {
            selectionArray = nonTaskAffinityStubs;
        }

        int launchModeIndex = getLaunchModeIndex(info);
        if (launchModeIndex < 0) {
            throw new IllegalStateException("illegal launch mode index: " + launchModeIndex);
        }
        int selectionStart = launchModeIndex * count;
        // The scan remembers the first free slot but keeps looking, because a slot already holding
        // this class is reused instead of taking a second one.
        for(int i = 0; i < count; i++) {
            String value = selectionArray[i+selectionStart];
            if (value == null) {
                if (idInGroup == -1) {
                    idInGroup = i;
                }
            } else if (value.equals(pluginActivityClazz)) {
                usedId = i;
                break;
            }
        }

        if (usedId != -1) {
            idInGroup = usedId;
        } else if (idInGroup != -1) {
            selectionArray[idInGroup + selectionStart] = pluginActivityClazz;

            if (hasTaskAffinity) {
                taskAffinities[taskAffinityGid] = info.taskAffinity;
                Log.d("iFlex.IntrmntWrpr", "getUnusedNonStandardActivityId: dispatch taskAffinity group id : "
                        + taskAffinityGid + " ---> " + info.taskAffinity);
            }

        } else {
            // When a group's three slots are full, the lease is retried in the shared non-affinity
            // pool, and the stub name drops the TA part.
            Log.e("iFlex.IntrmntWrpr", "error: Launch mode in iFlex stub [" + getLaunchModeName(info, taskAffinityGid) + "] has used up!");

            if (hasTaskAffinity) {
                return allocateStubActivity(info, -1);
            }
        }

        logStubUsage();

        return "com.iqiyi.iflex.core." + getLaunchModeName(info, taskAffinityGid) + "$" + idInGroup;
    }

    /**
     * Returns the group already bound to this affinity, else the lowest free group, else -1. An
     * empty affinity or one equal to the package name also gives -1. For example, with groups
     * {"a", null} and affinity "b", the result is group 1, which is not yet written.
     */
    private int getTaskAffinityGid(ActivityInfo info) {
        int unusedGid = -1;
        int usedGid = -1;
        int taskAffinityGid = -1;
        if (info != null && !TextUtils.isEmpty(info.taskAffinity) && !info.taskAffinity.equals(info.packageName)) {
            if (taskAffinities == null) {
                taskAffinities = new String[TASK_AFFINITY_COUNT];
            }
            for (int i = 0; i < TASK_AFFINITY_COUNT; i++) {
                String name = taskAffinities[i];
                if (name == null) {
                    if (unusedGid < 0) {
                        unusedGid = i;
                    }
                } else if (name.equals(info.taskAffinity)) {
                    usedGid = i;
                    // Setting i to the bound ends the loop once a match is found, like a break.
                    i = TASK_AFFINITY_COUNT;
                }
            }
            if (usedGid >= 0) {
                taskAffinityGid = usedGid;
            } else if (unusedGid >= 0) {
                taskAffinityGid = unusedGid;
            } else {
                taskAffinityGid = unusedGid;
                Log.e("iFlex.IntrmntWrpr", "error: taskAffinity group id in iFlex stub has used up!");
            }
        }
        return taskAffinityGid;
    }

    /**
     * Finds the affinity group by matching names and frees the stub held by the class. When no
     * group matches, the non-affinity pools are used, mirroring what allocation would have done.
     */
    private boolean recycleStubActivity(ActivityInfo info, String pluginClazz) {
        Log.d("iFlex.IntrmntWrpr", "recycleStubActivity in: pluginActivityClazz = " + pluginClazz);

        if (info == null || TextUtils.isEmpty(pluginClazz)) {
            return false;
        }

        int taskAffinityGid = -1;
        if (taskAffinities != null) {
            for (int i = 0; i < taskAffinities.length; i++) {
                if (taskAffinities[i] != null && taskAffinities[i].equals(info.taskAffinity)) {
                    taskAffinityGid = i;
                    break;
                }
            }
        }

        boolean result = false;
        if (taskAffinityGid >= 0) {
            result = recycleTaskAffinityStub(info, pluginClazz, taskAffinityGid);
        } else {
            result = recycleNonTaskAffinityStub(info, pluginClazz, taskAffinityGid);
        }

        logStubUsage();
        return result;
    }

    /**
     * Standard activities without an affinity share stubs and hold no slot, so there is nothing to
     * free and the result is true.
     */
    private boolean recycleNonTaskAffinityStub(ActivityInfo info, String pluginActivityClazz,
                                               int taskAffinityGid) {
        Log.d("iFlex.IntrmntWrpr", "recycleStubNonTaskAffinityActivity in: pluginActivityClazz = " + pluginActivityClazz +
                ", taskAffinityGid=" + taskAffinityGid);

        if (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
            return true;
        }

        return recycleNonStandardStub(info, pluginActivityClazz, taskAffinityGid);
    }

    /**
     * Clears the first slot in the launch-mode run that holds this class. A miss in an affinity
     * group is retried in the non-affinity pool, matching the allocation fallback. A miss there
     * throws IllegalStateException.
     */
    private boolean recycleNonStandardStub(ActivityInfo info, String pluginActivityClazz,
                                           int taskAffinityGid) {
        Log.d("iFlex.IntrmntWrpr", "recycleNonStandardStubActivity in: pluginActivityClazz = " + pluginActivityClazz +
                ", taskAffinityGid=" + taskAffinityGid);

        if (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
            return false;
        }

        boolean hasTaskAffinity = taskAffinityGid >= 0;

        String[] stubActivities = null;
        boolean hasRecycled = false;

        if (hasTaskAffinity) {
            if (taskAffinityStubs == null) {
                throw new IllegalStateException("Failed to recycleNonStandardStubActivity: "
                        + pluginActivityClazz + ", mStubTaskAffinityActivityMap is null.");
            }
            stubActivities = taskAffinityStubs[taskAffinityGid];
        } else {
            stubActivities = nonTaskAffinityStubs;
        }

        if (stubActivities == null) {
            throw new IllegalStateException("Failed to recycleNonStandardStubActivity: "
                    + pluginActivityClazz + ", stubActivities is null with taskAffinityGid: " + taskAffinityGid);
        }

        // The run length must match allocateStubActivity: 3 per affinity group and 10 otherwise,
        // or the wrong slots would be read.
        int count = hasTaskAffinity ? 3 : 10;

        int launchModeIndex = getLaunchModeIndex(info);
        if (launchModeIndex < 0) {
            throw new IllegalStateException("illegal launch mode index: " + launchModeIndex);
        }
        int selectionStart = launchModeIndex * count;
        for (int i = 0; i < count; i++) {
            String value = stubActivities[i + selectionStart];
            if (value != null && value.equals(pluginActivityClazz)) {
                stubActivities[i + selectionStart] = null;
                hasRecycled = true;
                break;
            }
        }

        if (!hasRecycled) {
            if (hasTaskAffinity) {
                return recycleNonStandardStub(info, pluginActivityClazz, -1);
            }

            throw new IllegalStateException("Recycle nonStandard stubActivity failed: " + pluginActivityClazz);
        }
        return hasRecycled;
    }

    /**
     * Removes one recorded launch of the class from the group's standard list, or frees its
     * non-standard slot. It then tries to release the group name. A standard class that is missing
     * from the list throws.
     */
    private boolean recycleTaskAffinityStub(ActivityInfo info, String pluginActivityClazz,
                                            int taskAffinityGid) {
        Log.d("iFlex.IntrmntWrpr", "recycleStubTaskAffinityActivity in: pluginActivityClazz = " + pluginActivityClazz +
                ", taskAffinityGid=" + taskAffinityGid);

        if (TextUtils.isEmpty(pluginActivityClazz)) {
            return false;
        }
        if (taskAffinityGid < 0) {
            Log.e("iFlex.IntrmntWrpr", "recycleStubTaskAffinityActivity: error: taskAffinityGid = " + taskAffinityGid);
            return false;
        }

        boolean hasRecycled = false;
        if (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
            if (standardTaskAffinityActivities == null) {
                Log.e("iFlex.IntrmntWrpr", "recycleStubTaskAffinityActivity: error: mStubTaskAffinityStandardActivityMap is null");
                return false;
            }
            List<String> standardActivities = standardTaskAffinityActivities[taskAffinityGid];

            if (standardActivities == null || standardActivities.size() <= 0) {
                Log.e("iFlex.IntrmntWrpr", "recycleStubTaskAffinityActivity: error: standard activities is null with taskAffinityGid: "
                        + taskAffinityGid);
                return false;
            }

            for (int i = 0; i < standardActivities.size(); i++) {
                if (pluginActivityClazz.equals(standardActivities.get(i))) {
                    standardActivities.remove(i);
                    hasRecycled = true;
                    break;
                }
            }

            if (!hasRecycled) {
                throw new IllegalStateException("Recycle standard taskAffinity stubActivity failed: " + pluginActivityClazz);
            }
        } else {
            // recycle non-standard taskAffinity stub.
            hasRecycled = recycleNonStandardStub(info, pluginActivityClazz, taskAffinityGid);
        }
        recycleTaskAffinity(taskAffinityGid);
        return hasRecycled;
    }

    /**
     * Releases a group's affinity name only when no standard launch is recorded and every
     * non-standard slot in the group is empty. This lets the group be bound to a different
     * affinity later.
     */
    private void recycleTaskAffinity(int taskAffinityGid) {
        Log.d("iFlex.IntrmntWrpr", "recycleTaskAffinity in: gid=" + taskAffinityGid + ", name=" + taskAffinities[taskAffinityGid]);

        if (taskAffinities == null) {
            Log.e("iFlex.IntrmntWrpr", "recycleTaskAffinity: error: mStubTaskAffinitys is null");
            return;
        }
        if (TextUtils.isEmpty(taskAffinities[taskAffinityGid])) {
            Log.e("iFlex.IntrmntWrpr", "recycleTaskAffinity: error: mStubTaskAffinitys["+taskAffinityGid + "] is null");
            return;
        }

        boolean hasRecycled = true;
        if (standardTaskAffinityActivities != null) {
            List<String> standardActivities = standardTaskAffinityActivities[taskAffinityGid];
            if (standardActivities != null && standardActivities.size() >  0) {
                hasRecycled = false;
            }
        }

        if (!hasRecycled) {
            return;
        }

        if (taskAffinityStubs != null) {
            String[] stubActivities = taskAffinityStubs[taskAffinityGid];
            if (stubActivities != null && stubActivities.length > 0) {
                for (int i = 0; i < stubActivities.length; i++) {
                    if (stubActivities[i] != null) {
                        hasRecycled = false;
                    }
                }
            }
        }
        if (hasRecycled) {
            Log.d("iFlex.IntrmntWrpr", "recycleTaskAffinity: remove taskAffinity: "
                    + taskAffinities[taskAffinityGid]);

            taskAffinities[taskAffinityGid] = null;
        }
    }

    /**
     * Builds the stub class base name from the launch mode, adding TA plus the group index when an
     * affinity group is used; for example, singleInstance in group 0 gives SingleInstanceTA0.
     */
    private String getLaunchModeName(ActivityInfo info, int taskAffinityGid) {
        if (info == null) {
            return null;
        }
        String name = null;
        switch (info.launchMode) {
            case ActivityInfo.LAUNCH_MULTIPLE:
                name = "Standard";
                break;
            case ActivityInfo.LAUNCH_SINGLE_TASK:
                name = "SingleTask";
                break;
            case ActivityInfo.LAUNCH_SINGLE_TOP:
                name = "SingleTop";
                break;
            case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
                name = "SingleInstance";
                break;
        }

        if (taskAffinityGid >= 0) {
            name += ("TA" + taskAffinityGid);
        }

        return name;
    }

    /**
     * Gives the position of a launch mode's run inside the slot arrays. Standard is -1 because
     * standard activities use shared stubs and no slots.
     */
    private int getLaunchModeIndex(ActivityInfo info) {
        if (info == null) {
            return -1;
        }
        switch (info.launchMode) {
            case ActivityInfo.LAUNCH_MULTIPLE:
                return -1;
            case ActivityInfo.LAUNCH_SINGLE_TASK:
                return 1;
            case ActivityInfo.LAUNCH_SINGLE_TOP:
                return 0;
            case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
                return 2;
        }
        return -1;
    }

    /**
     * Finds the loaded plugin for a registered activity class through the info's packageName. It
     * returns null for empty names, unregistered classes and when nothing is registered.
     */
    public static PluginApk getPluginForActivity(final String activityClass) {
        if (!TextUtils.isEmpty(activityClass)) {
            if (loadedActivities != null && loadedActivities.size() > 0) {
                ActivityInfo info = loadedActivities.get(activityClass);
                if (null != info) {
                    return iFlex.getLoadedPlugin(info.packageName);
                }
            }
        }
        return null;
    }

    /**
     * Writes a debug dump of the three stub tables and the affinity group names, listing only
     * occupied entries.
     */
    private void logStubUsage() {
        String msg = "\n***** Stub Activity Usage *****\n";

        msg += "** Non-standard with no TaskAffinity \n";
        if (nonTaskAffinityStubs != null) {
            for (int i = 0; i < nonTaskAffinityStubs.length; i++) {
                if (nonTaskAffinityStubs[i] != null) {
                    msg += nonTaskAffinityStubs[i] + "\n";
                }
            }
        }

        msg += "\n** Non-standard with TaskAffinity\n";
        if (taskAffinityStubs != null) {
            for (int i = 0; i < TASK_AFFINITY_COUNT; i++) {
                msg += "* t" + i + ":\n";
                if (taskAffinityStubs[i] != null) {
                    for (int j = 0; j < taskAffinityStubs[i].length; j++) {
                        if (taskAffinityStubs[i][j] != null) {
                            msg += taskAffinityStubs[i][j] + "\n";
                        }
                    }
                }
            }
        }

        msg += "\n** Standard with TaskAffinity\n";
        if (standardTaskAffinityActivities != null) {
            for (int i = 0; i < TASK_AFFINITY_COUNT; i++) {
                msg += "* t" + i + ":\n";
                if (standardTaskAffinityActivities[i] != null) {
                    for (int j = 0; j < standardTaskAffinityActivities[i].size(); j++) {
                        if (standardTaskAffinityActivities[i].get(j) != null) {
                            msg += standardTaskAffinityActivities[i].get(j) + "\n";
                        }
                    }
                }
            }
        }

        msg += "\n** TaskAffinity Map\n";

        if (taskAffinities != null) {
            for (int i = 0; i < taskAffinities.length; i++) {
                if (taskAffinities[i] != null) {
                    msg += "t" + i + " ---> " + taskAffinities[i] + "\n";
                }
            }
        }

        msg += "\n*** Stub Activity Usage End ***\n\n";

        Log.d("iFlex.IntrmntWrpr", msg);
    }
}
