/*
 * Loads plugin APKs into a running host app and makes their code, resources and components usable
 * as if they were the host's own. init must run first: it captures the host base context and
 * ActivityThread, creates the service manager, and installs the instrumentation, message-handler
 * and activity-manager hooks. A later loadPlugin call scans a plugin directory (and optionally
 * assets) for APKs and loads or queues the dex of each plugin. It then merges that dex into the
 * host class loader unless multiClassLoader is set, merges resources, installs providers, starts
 * plugin applications and registers receivers. All state is static and shared, and once loaded is
 * set, further load calls are refused.
 */
package com.iqiyi.iflex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Singleton;
import android.webkit.WebView;

import com.iqiyi.iflex.handler.ActivityManagerProxy;
import com.iqiyi.iflex.handler.HookInstaller;
import com.iqiyi.iflex.helper.FileUtil;
import com.iqiyi.iflex.helper.MainThreadRunner;
import com.iqiyi.iflex.helper.PluginUtil;
import com.iqiyi.iflex.helper.ProviderHelper;
import com.iqiyi.iflex.helper.ReceiverHelper;
import com.iqiyi.iflex.helper.ReflectionHelper;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only facade; callers never instantiate it and all methods work on the shared static
 * fields below.
 */
public class iFlex {

    private static final String TAG = "iFlex";

    /**
     * Base context of the host Application, set by the first successful init; loadPluginAsync
     * refuses to run while it is null.
     */
    private static Context hostContext;
    private static ActivityThread activityThread;

    /**
     * Plugins keyed by package name. loadPluginDex expects an entry to already exist for each
     * scanned package, and hasValidPlugins removes entries not marked loaded, so after a load this
     * holds only usable plugins.
     */
    static final ConcurrentHashMap<String, PluginApk> loadedPlugins = new ConcurrentHashMap<>();
    /**
     * Package name to APK file; created lazily by scanPluginApk and left null when the plugin
     * directory is unusable.
     */
    static ConcurrentHashMap<String, File> scannedPluginApks;
    /**
     * Package name to APK extracted from assets; cleared and rebuilt on every loadAssetsPluginApks
     * call.
     */
    private static ConcurrentHashMap<String, File> assetPluginApks;

    /**
     * Holds the activity-manager proxy only when hookActivityManager verified the swap; stays null
     * otherwise.
     */
    private static IActivityManager activityManager;
    private static ServiceManager serviceManager;
    private static Resources resources;

    private static File pluginApkDir;

    /**
     * -1 means no activity orientation has been captured yet.
     */
    private static int orientation = -1;

    private static boolean useHostOrientation = false;

    /**
     * Flag shows if this library has initialized.
     */
    private static volatile boolean initialized;
    /**
     * Set only at the very end of a fully successful load, so a failed load can be retried.
     */
    private static volatile boolean loaded;
    private static boolean autoExtractFromAssets;

    static boolean multiClassLoader;//if multiClassLoader, don't merge DEX

    /**
     * WebView remote process data directory suffix
     */
    private static String remoteWebviewDir = null;

    /**
     * Must be set before loading; it is read only on Android 9+ in a process whose name contains
     * ":remote", and null there falls back to the suffix "remote".
     */
    public static void setRemoteWebviewDir(String remoteWebviewDir) {
        iFlex.remoteWebviewDir = remoteWebviewDir;
    }

    /**
     * The first call with a non-null context wins; any later call returns early because
     * hostContext is already set, and a null base is ignored.
     */
    public static void init(Context base) {
        Log.d(TAG, "init...");
        Log.d(TAG, "iFlex Version: 1.5.7 (157)");
        if (base == null || hostContext != null) {
            return;
        }

        if (initialized) {
            Log.w(TAG, "init: has inited already.");
            return;
        }

        Context applicationContext = base.getApplicationContext();
        if (applicationContext == null) {
            hostContext = base;
        } else {
            // The application context must be an Application instance for this cast; its base
            // context is stored instead of the Application wrapper.
            hostContext = ((Application) applicationContext).getBaseContext();
        }
        activityThread = PluginUtil.getActivityThread();

        serviceManager = new ServiceManager();

        // Hooks are installed before initialized is set; hookActivityManager swallows its own
        // failures, so init still completes if that hook fails.
        HookInstaller.hookInstrumentation();
        HookInstaller.ensureHookMessageHandler(activityThread);
        hookActivityManager();

        initialized = true;
    }

    /**
     * Falls back to the current Application when init was not called, but that does not enable
     * loading, since loadPluginAsync checks the field before this fallback can fill it.
     */
    public static Context getContext() {
        if (hostContext == null){
            hostContext = ActivityThread.currentApplication();
        }
        return hostContext;
    }

    public static IActivityManager getActivityManager() {
        return activityManager;
    }

    /**
     * With no listener the whole load runs synchronously on the calling thread and the real result
     * is returned.
     */
    public static boolean loadPlugin() {
        return loadPluginAsync(null);
    }

    public static void loadPlugin(OnLoadFinishListener listener) {
        loadPluginAsync(listener);
    }

    /**
     * Records the activity's requested orientation before starting the load.
     */
    public static void loadPlugin(Activity activity, OnLoadFinishListener listener) {
        orientation = activity.getRequestedOrientation();
        loadPluginAsync(listener);
    }

    public static String getPluginApkDir() {
        return pluginApkDir == null ? null : pluginApkDir.getAbsolutePath();
    }

    /**
     * Returns false on an empty path or when mkdirs fails; the field is still replaced in the
     * latter case, and scanPluginApk then falls back to the default directory because the new one
     * does not exist.
     */
    public static boolean setPluginApkDir(String pluginDirPath) {
        if (TextUtils.isEmpty(pluginDirPath)) {
            Log.e(TAG, "setPluginApkDir: pluginDir cannot be null.");
            return false;
        }

        boolean result = true;
        pluginApkDir = new File(pluginDirPath);
        if (!pluginApkDir.exists()) {
            result = pluginApkDir.mkdirs();
        }

        return result;
    }

    /**
     * 返回当前是否已经有插件加载过
     */
    public static boolean hasLoaded() {
        return loaded;
    }

    public static PluginApk getLoadedPlugin(ComponentName component) {
        return getLoadedPlugin(component.getPackageName());
    }

    /**
     * Returns null for a package that was never loaded or was pruned by hasValidPlugins.
     */
    public static PluginApk getLoadedPlugin(String packageName) {
        return loadedPlugins.get(packageName);
    }

    /**
     * Live view of the map values, so later removals show through.
     */
    public static Collection<PluginApk> getLoadedPlugins() {
        return loadedPlugins.values();
    }

    public static ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Empty arguments give false; otherwise the answer comes from the service manager's records,
     * which requires init to have created it.
     */
    public static boolean isPluginServiceRunning(String packageName, String serviceClassName) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(serviceClassName)) {
            return false;
        }

        ComponentName component = new ComponentName(packageName, serviceClassName);
        return serviceManager.hasRecord(component);
    }

    public static boolean isMultiClassLoader() {
        return multiClassLoader;
    }

    /**
     * Read by loadPluginDex and loadPluginInternal, so it must be set before loading starts.
     */
    public static void setMultiClassLoader(boolean multiClassLoader) {
        iFlex.multiClassLoader = multiClassLoader;
    }

    /**
     * 是否优先使用宿主方向
     */
    public static boolean isUseHostOrientation() {
        return useHostOrientation;
    }

    public static void setUseHostOrientation(boolean useHostOrientation) {
        iFlex.useHostOrientation = useHostOrientation;
    }

    public static int getOrientation() {
        return orientation;
    }

    public static void setOrientation(Activity activity) {
        iFlex.orientation = activity.getRequestedOrientation();
    }

    /**
     * 根据包名获取已加载Plugin的versionName
     *
     * @param packageName 包名
     */
    public static String getPluginVersionName(String packageName) {
        PluginApk plugin = loadedPlugins.get(packageName);
        if (plugin == null) {
            return null;
        }

        return plugin.getVersionName();
    }

    /**
     * 根据包名获取已加载Plugin的versionCode
     *
     * @param packageName 包名
     */
    public static int getPluginVersionCode(String packageName) {
        // Returns -1 when the package has no loaded plugin.
        PluginApk plugin = loadedPlugins.get(packageName);
        if (plugin == null) {
            return -1;
        }

        return plugin.getVersionCode();
    }

    /**
     * 根据包名获取某个插件的ClassLoader，如果没有找到对应插件则返回null
     */
    public static ClassLoader getPluginClassLoader(String packageName) {
        PluginApk plugin = loadedPlugins.get(packageName);
        if (plugin == null) {
            return null;
        }

        return plugin.getClassLoader();
    }

    public static void setAutoExtractPluginFromAssets(boolean autoExtract) {
        autoExtractFromAssets = autoExtract;
    }

    /**
     * Without a listener, loading runs on the caller's thread and its result is returned; with
     * one, a new thread runs it and true is returned at once, with the outcome delivered later on
     * the UI thread. The two early refusals call the listener directly on the caller's thread.
     */
    private static boolean loadPluginAsync(final OnLoadFinishListener listener) {
        if (hostContext == null) {
            if (listener != null) {
                listener.onFinish(false, "Context is null, call iFlex.init() firstly.");
            }
            return false;
        }

        if (loaded) {
            if (listener != null) {
                listener.onFinish(false, "Has loaded already");
            }
            return false;
        }

        if (listener == null) {
            return loadPluginInternal(null);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPluginInternal(listener);
            }
        }).start();

        return true;
    }

    /**
     * Steps run in a fixed order: scan, WebView preparation, dex loading, pruning, running queued
     * dex tasks, dex merge, resource merge, then providers, applications and receivers. Each
     * failing step notifies the listener and returns false without setting loaded.
     */
    private static boolean loadPluginInternal(final OnLoadFinishListener listener) {
        Log.d(TAG, "LoadPluginInternal...");
        boolean success = false;
        String errInfo = "";

        scanPluginApk();
        // The map stays null when the plugin directory is missing or not a directory.
        if (scannedPluginApks == null || scannedPluginApks.size() <= 0) {
            errInfo = "No valid plugin apk available!";
            if (listener != null) {
                notifyListener(listener, false, errInfo);
            }

            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // android 9.0 以上，在loadResource之前初始化WebView
            int pid = android.os.Process.myPid();
            Log.d(TAG, "loadPluginInternal: pid = " + pid);
            ActivityManager activityManager = (ActivityManager) hostContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            String processName = null;
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
            Log.d(TAG, "loadPluginInternal: processName = " + processName);
            // For example a process named "host:remote" matches. WebView.setDataDirectorySuffix
            // only takes effect before the first WebView in the process is created, which is why
            // it is called ahead of the WebView created below.
            if (processName != null && processName.contains(":remote")) {
                Log.d(TAG, "loadPluginInternal: I will reset WebView path remoteWebviewDir = " + remoteWebviewDir);
                if (remoteWebviewDir != null) {
                    WebView.setDataDirectorySuffix(remoteWebviewDir);
                } else {
                    WebView.setDataDirectorySuffix("remote");
                }
            }

            MainThreadRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new WebView(hostContext);
                }
            }, false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // android 7.0 以上，在loadResource之前初始化WebView
            MainThreadRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new WebView(hostContext);
                }
            }, false);
        }

        // In single-class-loader mode each call only queues the dex load; the queued work runs
        // later in runPendingTasks.
        for (String pluginPackageName : scannedPluginApks.keySet()) {
            loadPluginDex(pluginPackageName, scannedPluginApks.get(pluginPackageName).getAbsolutePath());
        }

        // Prunes plugins that were never marked loaded, such as ones skipped for an empty path,
        // and stops if none remain.
        if (!hasValidPlugins()) {
            errInfo = "No plugin dex to load!";
            if (listener != null) {
                notifyListener(listener, success, errInfo);
            }
            return success;
        }

        try {
            // Runs the DexFile.loadDex tasks queued by loadPluginDex; an IOException there arrives
            // wrapped in a RuntimeException and is caught here.
            MainThreadRunner.runPendingTasks();
        } catch (RuntimeException e) {
            Log.e(TAG, "loadPluginInternal: load plugin dex error!", e);
            errInfo = "Load plugin dex failed!";
            if (listener != null) {
                notifyListener(listener, false, errInfo);
            }
            return false;
        }

        if (!multiClassLoader) {
            // Appends every plugin's dex to the host class loader so plugin classes resolve
            // through it.
            success = mergeDex(hostContext.getClassLoader(), loadedPlugins.values());
            if (!success) {
                errInfo = "Merge Dex into host failed!";
                if (listener != null) {
                    notifyListener(listener, success, errInfo);
                }
                return success;
            }
        }

        //load resources
        MainThreadRunner.waitForUiTasks();
        success = mergeResources(loadedPlugins.values());
        if (!success) {
            errInfo = "Merge Resources into host failed!";
            if (listener != null) {
                notifyListener(listener, success, errInfo);
            }
            return success;
        }

        // Reached only with success true, since each failure above has already returned.
        if (success) {
            // install plugin providers
            try {
                // A provider failure is printed and ignored; loading continues.
                ProviderHelper.installProviders();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //execute plugin Application
            for (PluginApk plugin : loadedPlugins.values()) {
                plugin.initApplicationAsync();
            }

            try {
                ReceiverHelper.registerReceivers(hostContext);
            } catch (Exception e) {
                Log.e(TAG, "loadPluginInternal: registerReceiver error!", e);
            }

            MainThreadRunner.waitForUiTasks();
            // Set only after receivers are registered and UI work has drained, so hasLoaded never
            // reports a half-finished load.
            loaded = true;

            if (listener != null) {
                notifyListener(listener, success, "success");
            }
        }

        return success;
    }

    /**
     * Iterating keySet while removing is allowed because the map is a ConcurrentHashMap. Example:
     * three entries with one never marked loaded leaves two and returns true; no entries returns
     * false.
     */
    private static boolean hasValidPlugins() {
        if (loadedPlugins != null && loadedPlugins.size() > 0) {
            PluginApk pluginApk = null;
            Set<String> keys = loadedPlugins.keySet();
            for (String key : keys) {
                pluginApk = loadedPlugins.get(key);
                if (pluginApk != null && pluginApk.isLoaded()) {
                    continue;
                }
                loadedPlugins.remove(key);
            }

            return loadedPlugins.size() > 0;
        }
        return false;
    }

    /**
     * Builds the asset paths with the host APK at index 0 and the plugins after it in map order;
     * two plugins give a three-element array. An empty collection returns false.
     */
    private static boolean mergeResources(Collection<PluginApk> plugins) {
        Log.d(TAG, "mergeResource...");
        if (plugins == null || plugins.size() <= 0) {
            return false;
        }

        String[] paths = new String[plugins.size() + 1];
        paths[0] = hostContext.getPackageResourcePath();
        int i = 1;
        for (PluginApk plugin : plugins) {
            paths[i++] = plugin.getApkPath();
        }

        return PluginUtil.mergeResources(hostContext, activityThread, paths);
    }

    /**
     * Always posts the callback to the UI thread, unlike the early refusals in loadPluginAsync.
     */
    private static void notifyListener(final OnLoadFinishListener listener, final boolean success, final String errInfo) {
        if (listener == null) {
            return;
        }

        MainThreadRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(success, errInfo);
            }
        }, false);
    }

    /**
     * A null or missing configured directory is replaced by the default one. APKs found in the
     * directory are checked first, and assets are only extracted for packages the scan did not
     * already record.
     */
    private static void scanPluginApk() {
        Log.d(TAG, "scanPluginApk...");
        // if the specified plugin dir does not exist, default dir will be used.
        if (pluginApkDir == null || !pluginApkDir.exists()) {
            pluginApkDir = FileUtil.getApkDir();
        }

        File dir = pluginApkDir;
        if (!dir.exists() || !dir.isDirectory()) {
            Log.e(TAG, "scanPluginApk: pluginApkdir error");
            return;
        }

        if (scannedPluginApks == null) {
            scannedPluginApks = new ConcurrentHashMap<>();
        }

        // listFiles can return null on an I/O error; the result is passed on unchanged.
        ApkScanner.checkPluginApks(dir.listFiles(new ApkFilenameFilter()));

        if (autoExtractFromAssets) {
            File[] apkFiles = loadAssetsPluginApks();
            ApkScanner.checkPluginApks(apkFiles);
        }

        return;
    }

    static class ApkFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            Log.d(TAG, "scanPluginApk scan: name=" + filename);
            // The suffix match is case-sensitive, and empty names are rejected.
            if (!TextUtils.isEmpty(filename) && filename.endsWith(FileUtil.apkSuffix)) {
                Log.d(TAG, "scanPluginApk scan: accepted!");
                return true;
            }
            return false;
        }
    }

    // 从assets文件夹中获取所有的插件apk
    private static File[] loadAssetsPluginApks() {
        Log.d(TAG, "loadAssetsPluginApks...");
        if (iFlex.pluginApkDir == null || !iFlex.pluginApkDir.exists()) {
            iFlex.pluginApkDir = FileUtil.getPluginApkDir();
        }

        File pluginApkDir = iFlex.pluginApkDir;
        if (pluginApkDir == null) {
            throw new IllegalStateException("assets plugin apk dir is null");
        }

        // Cleared on reuse so only files extracted in this call are returned.
        if (assetPluginApks == null) {
            assetPluginApks = new ConcurrentHashMap<>();
        } else {
            assetPluginApks.clear();
        }

        String pluginJson = null;
        InputStream is = null;

        try {
            AssetManager am = getContext().getAssets();
            is = am.open("plugin.json");
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            pluginJson = new String(buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject jsonObject = null;
        // plugin.json could not be read
        if (pluginJson != null) {
            try {
                jsonObject = new JSONObject(pluginJson);
                // Expected shape: an object whose "plugins" array holds objects with a "pkg"
                // string. A JSONException stops the remaining entries, but files already extracted
                // are kept.
                JSONArray array = jsonObject.getJSONArray("plugins");
                int length = array.length();
                JSONObject obj = null;
                String packageName = null;
                for (int i = 0; i < length; i++) {
                    obj = array.getJSONObject(i);
                    if (obj.has("pkg")) {
                        packageName = obj.getString("pkg");
                        // Empty names and packages already found by the directory scan or earlier
                        // in this array are skipped, so duplicates are extracted once.
                        if (!TextUtils.isEmpty(packageName)
                                && !scannedPluginApks.containsKey(packageName)
                                && !assetPluginApks.containsKey(packageName)) {
                            // Package "a.b" maps to asset "a.b.apk" and to target file
                            // pluginApkDir/a.b.apk.
                            String apkName = packageName + ".apk";
                            File targetFile = new File(pluginApkDir, apkName);
                            if (FileUtil.extractAssetFile(apkName, targetFile)) {
                                assetPluginApks.put(packageName, targetFile);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Stays null when nothing was extracted; that null is what the caller passes to the
        // checker.
        File apks[] = null;
        if (assetPluginApks.size() > 0) {
            apks = new File[assetPluginApks.size()];
            int i = 0;
            for (String packageName : assetPluginApks.keySet()) {
                apks[i++] = assetPluginApks.get(packageName);
            }
        }

        return apks;
    }

    //优化加载插件apk的dex
    private static void loadPluginDex(String packageName, String apkPath) {
        Log.d(TAG, "loadPluginDex: packageName=" + packageName + ", apkPath=" + apkPath);
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(apkPath)) {
            return;
        }

        if (loadedPlugins == null) {
            throw new IllegalStateException("sLoadedPluginApks is null");
        }

        final PluginApk plugin = loadedPlugins.get(packageName);
        if (plugin == null) {
            Log.e(TAG, "loadPluginDex: apk {" + apkPath + "} has not been checked!");
            return;
        }

        if (plugin.isLoaded()) {
            Log.e(TAG, "loadPluginDex: apk {" + apkPath + "} has been loaded before!");
            return;
        }

        FileUtil.ensureDirExists(plugin.getPluginDir());

        if (!multiClassLoader) { //multiClassLoader不优化合并DEX
            MainThreadRunner.addPendingTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "run: DexFile.loadDex: " + plugin.getApkPath());
                        // The optimized output goes to the plugin's dex out file, with flags 0.
                        plugin.setDexFile(DexFile.loadDex(plugin.getApkPath(), plugin.getDexOutFile().getPath(), 0));
                    } catch (IOException e) {
                        //throw exception to the caller
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        // Marked loaded before the queued task runs; a later dex failure is reported by
        // loadPluginInternal instead.
        plugin.setLoaded(true);
    }

    private static boolean needsReextract(String packageName) {
        return false;
    }

    private static void clearOptimizedDex(String packageName) {
    }

    /**
     * Fills two parallel arrays in the same iteration order, so index i of each refers to the same
     * plugin. Null arguments or an empty collection return false.
     */
    private static boolean mergeDex(ClassLoader classLoader, Collection<PluginApk> pluginApks) {
        if (classLoader == null || pluginApks == null) {
            return false;
        }

        int size = pluginApks.size();
        if (size <= 0) {
            return false;
        }

        String[] apkPaths = new String[size];
        DexFile[] dexFiles = new DexFile[size];
        int i = 0;
        for (PluginApk plugin : pluginApks) {
            apkPaths[i] = plugin.getApkPath();
            dexFiles[i] = plugin.getDexFile();
            i++;

            if (needsReextract(plugin.getPackageName())) {
                if (plugin.getDexOutFile().exists()) {
                    plugin.getDexOutFile().delete();
                }
                clearOptimizedDex(plugin.getPackageName());
            }
        }

        Log.d(TAG, "mergeDex: expandDexPathList....");
        return expandDexPathList(classLoader, apkPaths, dexFiles);
    }

    /**
     * Builds one dex element per APK using its preloaded DexFile and injects them all at once; any
     * exception is printed and reported as false.
     */
    private static boolean expandDexPathList(ClassLoader classLoader, String[] apkPaths, DexFile[] dexFiles) {
        try {
            int size = apkPaths.length;
            Object[] dexElements = new Object[size];

            for (int i = 0; i < size; i++) {
                File apkFile = new File(apkPaths[i]);
                dexElements[i] = PluginUtil.makeDexElement(apkFile, false, dexFiles[i]);
            }

            PluginUtil.injectDexElements(classLoader, dexElements);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    public static ActivityThread getActivityThread() {
        return activityThread;
    }

    /**
     * Reads the static Singleton holding the IActivityManager (IActivityManagerSingleton on
     * Android 8+, gDefault before), wraps the current instance in a proxy and writes it back into
     * the Singleton.
     */
    private static void hookActivityManager() {
        try {
            Singleton<IActivityManager> singleton;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                singleton = (Singleton<IActivityManager>) ReflectionHelper.readDeclaredField(ActivityManager.class, null, "IActivityManagerSingleton");
            } else {
                singleton = (Singleton<IActivityManager>) ReflectionHelper.readDeclaredField(ActivityManagerNative.class, null, "gDefault");
            }
            IActivityManager originalAM = singleton.get();
            IActivityManager activityManagerProxy = ActivityManagerProxy.create(originalAM);
            // The field's runtime class is an anonymous subclass of Singleton, so mInstance is
            // looked up on its superclass.
            ReflectionHelper.writeDeclaredField(singleton.getClass().getSuperclass(), singleton, "mInstance", activityManagerProxy);

            //verify
            if (singleton.get() == activityManagerProxy) {
                iFlex.activityManager = activityManagerProxy;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从已经加载的插件中查找是否有满足intent过滤条件的service
     */
    public static ResolveInfo resolveService(Intent intent, int flags) {
        if (loadedPlugins == null) {
            return null;
        }

        ResolveInfo resolveInfo = null;
        for (PluginApk plugin : loadedPlugins.values()) {
            resolveInfo = plugin.resolveService(intent, flags);
            if (null != resolveInfo) {
                return resolveInfo;
            }
        }
        return null;
    }

    public static Resources getResources() {
        return resources;
    }

    /**
     * The first non-null value wins; later calls and null arguments leave it unchanged.
     */
    public static void setResources(Resources resources) {
        if (iFlex.resources != null) {
            return;
        }

        if (resources == null) {
            return;
        }

        iFlex.resources = resources;
    }

    /**
     * info is "success" on success and otherwise a short error text; the thread it arrives on
     * depends on the path taken in loadPluginAsync.
     */
    public interface OnLoadFinishListener {
        void onFinish(boolean success, String info);
    }
}
