/*
 * Parses one plugin APK and builds what its components need to run inside the host: a rewritten
 * PackageParser.Package, a class loader, a wrapping Context, a lazily made LoadedApk and the
 * plugin's Application. The constructor runs first. If the package name was already scanned, it
 * sets valid to false and returns before any loader or context exists. iFlex.multiClassLoader
 * chooses between a separate PluginClassLoader per plugin and the host's own loader, and it also
 * changes what PluginContext returns. resolveActivity and resolveService match intents against the
 * parsed manifest components.
 */
package com.iqiyi.iflex;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.LoadedApk;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageParser;
import android.content.res.CompatibilityInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.iqiyi.iflex.handler.HookInstaller;
import com.iqiyi.iflex.helper.FileUtil;
import com.iqiyi.iflex.helper.MainThreadRunner;
import com.iqiyi.iflex.helper.PackageParserHelper;
import com.iqiyi.iflex.helper.ReflectionHelper;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginApk {
    private Context hostContext;

    private PackageParser.Package parsedPackage;
    /**
     * Cleared for a duplicate package name; ApkScanner checks it before registering the instance.
     */
    public boolean valid = true;
    private String apkPath;

    private LoadedApk mLoadedApk;
    private DexFile dexFile;
    private File pluginDir;
    private boolean loaded;
    /**
     * Manifest Application class, saved before the parsed className is cleared; createApplication
     * instantiates it.
     */
    private String applicationClassName;
    private Application application;
    private Context pluginContext;

    private ClassLoader classLoader;
    private File dexOutFile;
    private int versionCode;
    private String versionName;

    // view constructors cached per package name
    private HashMap<String, Constructor<? extends View>> viewConstructors = new HashMap<>();

    public PluginApk(Context hostContext, String apkPath) {
        Log.d("iFlex.PluginApk", "PluginApk: init: " + apkPath);

        if (hostContext == null || TextUtils.isEmpty(apkPath)) {
            Log.e("iFlex.PluginApk", "PluginApk: init: hostCtx or apkPath null");
        }

        // The duplicate check needs the parsed package name, so parsing comes before any field is
        // set; a rejected instance keeps hostContext, apkPath and classLoader null.
        parsedPackage = PackageParserHelper.parsePackage(hostContext, new File(apkPath), 4);

        if (iFlex.scannedPluginApks != null && iFlex.scannedPluginApks.containsKey(parsedPackage.packageName)) {
            Log.e("iFlex.PluginApk", "PluginApk: has parsed a apk with packageName {" + parsedPackage.packageName + "} already, drop: " + apkPath);
            valid = false;
            return;
        }

        this.hostContext = hostContext;

        this.apkPath = apkPath;

        // Points the plugin's ApplicationInfo at the host's APK, and with multiClassLoader at the
        // host's native library dir; getLoadedApk later hands this ApplicationInfo to the
        // framework.
        parsedPackage.applicationInfo.metaData = parsedPackage.mAppMetaData;
        parsedPackage.applicationInfo.sourceDir = iFlex.getContext().getApplicationInfo().sourceDir;
        if (iFlex.multiClassLoader)
            parsedPackage.applicationInfo.nativeLibraryDir = iFlex.getContext().getApplicationInfo().nativeLibraryDir;
        parsedPackage.applicationInfo.publicSourceDir = parsedPackage.applicationInfo.sourceDir;

        if (parsedPackage.activities.size() > 0) {
            String activityName;
            HashMap<String, ActivityInfo> actInfos = new HashMap<>();

            for (int i = 0; i < parsedPackage.activities.size(); i++) {
                PackageParser.Activity activity = parsedPackage.activities.get(i);
                ActivityInfo info = activity.info;
                // activities report the host's package name
                info.applicationInfo.packageName = iFlex.getContext().getPackageName();

                activityName = info.name;
                if (!TextUtils.isEmpty(activityName)) {
                    // targetActivity comes from FileUtil.qualifyClassName and keys actInfos; when
                    // the name is empty, targetActivity keeps whatever the parser set.
                    info.targetActivity = FileUtil.qualifyClassName(info.packageName, activityName);
                }

                actInfos.put(info.targetActivity, info);
            }

            // All activities go to HookInstaller in one call, keyed by targetActivity.
            HookInstaller.registerActivities(actInfos);
        }

        // pluginDir must be set before createClassLoader, which creates it and uses it as the
        // optimized-dex directory.
        pluginDir = FileUtil.getFileInRootDir(parsedPackage.packageName);
        // The parent is the host loader's parent, so a class is looked up in that parent first,
        // then in the plugin APK, and last in the host loader through PluginClassLoader.findClass.
        classLoader = createClassLoader(apkPath,
                iFlex.multiClassLoader ? parsedPackage.applicationInfo.nativeLibraryDir : null,
                iFlex.getContext().getClassLoader().getParent());
        pluginContext = new PluginContext(iFlex.getContext(), this);
        applicationClassName = parsedPackage.applicationInfo.className;
        // the application is created later by createApplication
        parsedPackage.applicationInfo.className = null;
        // Seeds the view-constructor map with a null entry for this package name.
        viewConstructors.put(parsedPackage.packageName, null);

        versionCode = parsedPackage.mVersionCode;
        versionName = parsedPackage.mVersionName;
    }

    /**
     * Without multiClassLoader the host loader is returned, and apkPath and libPath go unused.
     */
    private ClassLoader createClassLoader(String apkPath, String libPath, ClassLoader parent) {
        ClassLoader ret;

        if (iFlex.multiClassLoader) {

            FileUtil.ensureDirExists(pluginDir);

            ret = new PluginClassLoader(apkPath, pluginDir.getAbsolutePath(), libPath, parent, iFlex.getContext().getClassLoader(), this);
        } else {
            ret = iFlex.getContext().getClassLoader();
        }

        return ret;
    }

    /*
     * for activity
     */
    public android.content.pm.ResolveInfo resolveActivity(Intent intent, int flags) {
        android.content.pm.ResolveInfo ret = null;
        List<android.content.pm.ResolveInfo> list = queryActivities(intent, flags);
        if (null != list && !list.isEmpty()) {
            ContentResolver resolver = hostContext.getContentResolver();

            String resolvedType = intent.resolveTypeIfNeeded(resolver);

            ret = selectFirst(intent, resolvedType, flags, list);
        }
        return ret;
    }

    /**
     * An explicit intent matches by class name (see matchesComponent). An implicit intent (no
     * component) adds an activity once, for its first matching filter.
     */
    private List<android.content.pm.ResolveInfo> queryActivities(Intent intent, int flags) {
        List<android.content.pm.ResolveInfo> ret = new ArrayList<>();

        ComponentName comp = intent.getComponent();
        ContentResolver resolver = hostContext.getContentResolver();
        for (PackageParser.Activity a : parsedPackage.activities) {
            if (matchesComponent(a, comp)) {
                android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
                ri.activityInfo = a.info;
                ret.add(ri);
            } else if (null == comp) {
                //try implicit matching
                for (PackageParser.ActivityIntentInfo aif : a.intents) {
                    // IntentFilter.match returns a negative code on mismatch.
                    if (aif.match(resolver, intent, true, "iFlex.PluginApk") < 0) continue;
                    android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
                    ri.activityInfo = a.info;
                    ret.add(ri);
                    break;  //only add the Activity once
                }
            }
        }
        return ret;
    }

    public HashMap<String, Constructor<? extends View>> getViewConstructors() {
        return viewConstructors;
    }

    public void setViewConstructors(HashMap<String, Constructor<? extends View>> map) {
        this.viewConstructors = map;
    }

    public String getPackageName() {
        return parsedPackage.packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public PackageParser.Package getPackage() {
        return parsedPackage;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setDexFile(DexFile dexFile) {
        this.dexFile = dexFile;
    }

    public DexFile getDexFile() {
        return dexFile;
    }

    /**
     * Lazily builds the File object under pluginDir; nothing is created on disk here.
     */
    public File getDexOutFile() {
        if (dexOutFile == null) {
            dexOutFile = new File(pluginDir, FileUtil.pluginDexName);
        }
        return dexOutFile;
    }

    public File getPluginDir() {
        return pluginDir;
    }

    public Context getPluginContext() {
        return pluginContext;
    }

    /**
     * Same flow as resolveActivity, over the parsed services.
     */
    public android.content.pm.ResolveInfo resolveService(Intent intent, int flags) {
        android.content.pm.ResolveInfo ret = null;
        List<android.content.pm.ResolveInfo> list = queryServices(intent, flags);
        if (null != list && !list.isEmpty()) {
            ContentResolver resolver = hostContext.getContentResolver();

            String resolvedType = intent.resolveTypeIfNeeded(resolver);

            ret = selectFirst(intent, resolvedType, flags, list);
        }
        return ret;
    }

    /**
     * Picks the first ResolveInfo.
     */
    private static android.content.pm.ResolveInfo selectFirst(Intent intent, String resolveType, int flags, List<android.content.pm.ResolveInfo> query) {
        return query.get(0);
    }

    /**
     * Mirrors queryActivities over the services, filling serviceInfo instead of activityInfo.
     */
    private List<android.content.pm.ResolveInfo> queryServices(Intent intent, int flags) {
        List<android.content.pm.ResolveInfo> ret = new ArrayList<>();

        ComponentName comp = intent.getComponent();
        ContentResolver resolver = hostContext.getContentResolver();
        for (PackageParser.Service a : parsedPackage.services) {
            if (matchesComponent(a, comp)) {
                android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
                ri.serviceInfo = a.info;
                ret.add(ri);
            } else if (null == comp) {
                //try implicit matching
                for (PackageParser.ServiceIntentInfo aif : a.intents) {
                    if (aif.match(resolver, intent, true, "iFlex.PluginApk") < 0) continue;
                    android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
                    ri.serviceInfo = a.info;
                    ret.add(ri);
                    break;  //only add the Service once
                }
            }
        }
        return ret;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * application is assigned later on the main thread, so getApplication may return null until
     * the runnable has run. Two quick calls may post twice, but createApplication then returns the
     * instance already set.
     */
    public void initApplicationAsync() {
        if (application != null) {
            return;
        }

        MainThreadRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                application = createApplication(false, HookInstaller.getBaseInstrumentation());
            }
        }, false);
    }

    /**
     * With initial true or no manifest class, a plain android.app.Application is built. An
     * exception is printed and null returned, which leaves application null, so a later
     * initApplicationAsync call tries again.
     */
    private Application createApplication(boolean initial, Instrumentation instr) {
        if (null != application) return application;
        String className = applicationClassName;
        if (initial || null == className)
            className = "android.app.Application";
        Application ret = null;
        try {
            // The Application is loaded through the plugin loader with pluginContext as its base,
            // then its onCreate runs.
            ret = instr.newApplication(classLoader, className, pluginContext);
            instr.callApplicationOnCreate(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Both null counts as a match. Otherwise the class names must be equal and the package must be
     * the plugin's or the host's, since activities report the host package. Example: (hostPkg,
     * "a.b.Main") matches plugin activity a.b.Main.
     */
    private boolean matchesComponent(PackageParser.Component<?> a, ComponentName comp) {
        ComponentName acn = a.getComponentName();
        if (acn == comp) return true;
        if (null == acn || null == comp) return false;
        if (acn.getClassName().equals(comp.getClassName())
                && (parsedPackage.packageName.equals(comp.getPackageName())
                || iFlex.getContext().getPackageName().equals(comp.getPackageName())))
            return true;
        return false;
    }


    /**
     * Obtained once from ActivityThread for the rewritten ApplicationInfo. Its mClassLoader is
     * then overwritten by reflection, so framework loading through this LoadedApk uses the plugin
     * loader.
     */
    public LoadedApk getLoadedApk() {
        if (mLoadedApk == null) {
            mLoadedApk = ActivityThread.currentActivityThread()
                    .getPackageInfoNoCheck(parsedPackage.applicationInfo, CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO);
            ReflectionHelper.writeFieldQuietly(mLoadedApk, LoadedApk.class, "mClassLoader", classLoader);
        }
        return mLoadedApk;
    }

    String getVersionName() {
        return versionName;
    }

    int getVersionCode() {
        return versionCode;
    }

    /**
     * Lookup order is the parent given here, then the APK's dex, then the host loader; if the host
     * also fails, its ClassNotFoundException propagates.
     */
    public static class PluginClassLoader extends DexClassLoader {
        ClassLoader hostClassLoader;
        PluginApk plugin;

        public PluginClassLoader(String apk, String optimizedDirectory, String librarySearchPath, ClassLoader parent, ClassLoader host, PluginApk plugin) {
            super(apk, optimizedDirectory, librarySearchPath, parent);
            this.hostClassLoader = host;
            this.plugin = plugin;
        }

        @Override
        protected Class<?> findClass(String className) throws ClassNotFoundException {
            Class cls = null;

            try {
                cls = super.findClass(className);
            } catch (ClassNotFoundException e) {
                // fall back to the host class loader
                cls = hostClassLoader.loadClass(className);
            }

            return cls;
        }

        public PluginApk getPlugin() {
            return plugin;
        }
    }

    /**
     * Wraps the iFlex context and always reports the plugin's class loader; with multiClassLoader
     * it also returns itself as application context, iFlex's resources and a private inflater.
     */
    private static final class PluginContext extends ContextWrapper {
        private PluginApk pluginApk;
        private LayoutInflater inflater;

        public PluginContext(Context iFlexContext, PluginApk pluginApk) {
            super(iFlexContext);
            this.pluginApk = pluginApk;
        }

        @Override
        public Context getApplicationContext() {
            if (iFlex.multiClassLoader) {
                // This returns the same PluginContext the plugin created for itself.
                return pluginApk.getPluginContext();
            } else {
                return super.getApplicationContext();
            }
        }

        @Override
        public Resources getResources() {
            if (iFlex.multiClassLoader) {
                return iFlex.getResources();
            } else {
                return super.getResources();
            }
        }

        @Override
        public Object getSystemService(String name) {
            if (iFlex.multiClassLoader && LAYOUT_INFLATER_SERVICE.equals(name)) {
                if (inflater == null) {
                    // inflater bound to this context
                    inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                }
                return inflater;
            } else {
                return super.getSystemService(name);
            }
        }

        @Override
        public ClassLoader getClassLoader() {
            return pluginApk.getClassLoader();
        }
    }
}
