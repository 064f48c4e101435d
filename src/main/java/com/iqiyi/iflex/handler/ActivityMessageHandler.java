/*
 * Intercepts the app main thread's messages, chosen by what code, and swaps in plugin details
 * before the framework acts on them. Activity launch messages (the older record form and, from
 * Android P, client transactions) get the plugin's ActivityInfo written into the framework's
 * record. Receiver messages get the plugin's LoadedApk registered under its package name. A
 * configuration message caches the new Configuration, and a later activity configuration message
 * compares it with the plugin activity's current one to decide whether to recreate it. Only that
 * last case can return true and consume the message; all others return false so the framework's
 * own handling still runs.
 */
package com.iqiyi.iflex.handler;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.iqiyi.iflex.PluginApk;
import com.iqiyi.iflex.helper.PluginUtil;
import com.iqiyi.iflex.helper.ReceiverHelper;
import com.iqiyi.iflex.helper.ReflectionHelper;
import com.iqiyi.iflex.iFlex;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Callback for ActivityThread's handler: redirects plugin activity launches,
 * registers plugin receivers' LoadedApk and handles configuration changes.
 */
public class ActivityMessageHandler implements Handler.Callback{

    private static final String TAG = "iFlex.Handler";

    /**
     * Set by CONFIGURATION_CHANGED and read by ACTIVITY_CONFIGURATION_CHANGED; while it is null no
     * recreation is ever triggered.
     */
    private Configuration configuration;

    /**
     * Static and overwritten on each activity configuration change before use.
     */
    private static Object activityThread;

    /**
     * Looked up once by reflection on the first transaction and then reused by every instance and
     * call.
     */
    private static Field activityCallbacksField;

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false from a Handler.Callback lets the wrapped handler process the message as
        // usual, so only the configuration case below can swallow a message.
        Log.d(TAG, "handleMessage: msg.what = " + msg.what);
        switch (msg.what) {
            case 100: { // LAUNCH_ACTIVITY
                redirectActivity(msg);
            } break;

            case 159: { // EXECUTE_TRANSACTION
                redirectActivityForP(msg);
            } break;

            case 113: { // RECEIVER
                handleReceiverMessage(msg);
            } break;


            case 118: { // CONFIGURATION_CHANGED
                updateConfiguration(msg);
            } break;

            case 125: { // ACTIVITY_CONFIGURATION_CHANGED
                return handleConfigurationChange(msg);
            }

        }
        return false;
    }

    interface ActivityInfoCallback {
        void onActivityInfo(ActivityInfo info);
    }
    
    /**
     * Calls back only when the intent unwraps to a plugin activity name and the plugin activity
     * table exists; the ActivityInfo passed may be null if that name has no entry.
     */
    static void dispatchActivityInfo(Intent intent, ActivityInfoCallback callback) {
        if (intent == null) return;
        String pluginName = PluginUtil.unwrapIntent(intent);

        boolean hasLoadAnyPlugin = iFlex.hasLoaded();
        // Any intent that is not a plugin intent ends here without a callback, whether or not a
        // plugin is loaded or the intent is a launcher intent.
        if (pluginName == null) {
            if (hasLoadAnyPlugin) {
                return;
            }
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                return;
            }
            return;
        }

        if (HookInstaller.loadedActivities != null) {
            ActivityInfo activityInfo = HookInstaller.loadedActivities.get(pluginName);
            callback.onActivityInfo(activityInfo);
        }
    }

    private void handleReceiverMessage(Message msg) {
        Log.d(TAG, "handleReceiverMessage...");
        Object receiverData = msg.obj;
        
        // The receiver's class name in info is what maps the broadcast to a plugin; receivers that
        // belong to no plugin are left alone.
        ActivityInfo receiverInfo = (ActivityInfo) ReflectionHelper.readFieldOrNull(
                receiverData, receiverData.getClass(), "info", true);
        
        PluginApk pluginApk = ReceiverHelper.getPluginForReceiver(receiverInfo.name);
        if (pluginApk == null) return;

        // register the plugin's LoadedApk in ActivityThread.mPackages
        ArrayMap packages =
                (ArrayMap) ReflectionHelper.readFieldOrNull(
                        ActivityThread.currentActivityThread(),
                        ActivityThread.class,
                        "mPackages", true);
        String packageName = pluginApk.getPackageName();
        // An existing entry is never replaced, so the package's LoadedApk is registered only once.
        // The map holds a WeakReference, as the framework's own entries do.
        if (!packages.containsKey(packageName)) {
            packages.put(packageName, new WeakReference<>(pluginApk.getLoadedApk()));
            Log.d(TAG, "handleReceiverMessage: set plugin's loadedApk into mPackages: " + packages);
        }
    }

    private void redirectActivityForP(Message msg) {
        Log.d(TAG, "redirectActivityForP: Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // Client transactions only exist from Android P, so earlier messages are ignored here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        Object transaction = msg.obj;    // ClientTransaction

        if (activityCallbacksField == null) {
            try {
                activityCallbacksField = ReflectionHelper.getDeclaredField(
                        transaction.getClass(), "mActivityCallbacks");
            } catch (NoSuchFieldException e) {
                Log.d(TAG, "redirectActivityForP, e = " + e);
                e.printStackTrace();
            }
        }

        List<Object> items = (List<Object>) ReflectionHelper.readFieldValue(activityCallbacksField, transaction);
        if (items == null) {
            return;
        }

        // Any window visibility item, or any item without an intent, ends the scan of the whole
        // transaction, not just that item.
        for (Object item : items) {
            if ("class android.app.servertransaction.WindowVisibilityItem".equals(item.getClass().toString())) {
                Log.d(TAG, "redirectActivityForP: item is not Activity");
                return;
            }

            Intent intent = (Intent) ReflectionHelper.readFieldOrNull(item, item.getClass(), "mIntent", true);
            if (intent == null) {
                return;
            }

            // A launch of this stub component makes sure the plugin is loaded before its intent is
            // unwrapped.
            if ("ComponentInfo{com.iqiyi.iflex.host/com.iqiyi.iflex.core.StandardRemote$0}".equals(intent.getComponent().toString())) {
                PluginUtil.ensurePluginLoaded(true);
            }

            String pluginName = PluginUtil.unwrapIntent(intent);
            // A non-plugin intent also stops the scan, so later items in the same transaction are
            // not examined.
            if (TextUtils.isEmpty(pluginName)) { return; }

            // Marks the intent as a plugin launch for code that runs after this handler.
            intent.putExtra("iflex_intent_key_register_in_plugin_only", true);

            if (HookInstaller.loadedActivities != null) {
                ActivityInfo newActivityInfo = HookInstaller.loadedActivities.get(pluginName);
                if (newActivityInfo != null) {
                    // Swapping mInfo makes the framework create the activity from the plugin's
                    // ActivityInfo instead of the stub's.
                    ReflectionHelper.writeFieldQuietly(item, item.getClass(), "mInfo", newActivityInfo);
                }
            }
        }
    }
    
    /**
     * Redirect plugin's activity(lanuch activity) before launch flowing
     * @param msg
     */
    private void redirectActivity(Message msg) {
        Log.d(TAG, "redirectActivity...");
        Object targetRecord = msg.obj;   // ActivityClientRecord
        
        Intent intent = (Intent) ReflectionHelper.readFieldOrNull(
                targetRecord, targetRecord.getClass(), "intent", true);
        String pluginName = PluginUtil.unwrapIntent(intent);
        // Intents that do not unwrap to a plugin activity name leave the record untouched.
        if (TextUtils.isEmpty(pluginName)) return;
        
        Log.d(TAG, "redirectActivity: -> plugin {" + pluginName + "}");

            if (HookInstaller.getPluginForActivity(pluginName) != null) {
                // This action is for Parcelable to deserialize with correct ClassLoader
                intent.setExtrasClassLoader(HookInstaller.getPluginForActivity(pluginName).getClassLoader());
            }

        intent.putExtra("iflex_intent_key_register_in_plugin_only", true);
        // Loads the plugin before its ActivityInfo is looked up, so the table below can be filled.
        PluginUtil.ensurePluginLoaded(true);
        
        ActivityInfo newActivityInfo = null;
        if (HookInstaller.loadedActivities != null) {
            newActivityInfo = HookInstaller.loadedActivities.get(pluginName);
        } else {
            Log.e(TAG, "redirectActivity: No plugin activities loaded!");
        }
        // Falls back to a copy of the stub's info renamed to the plugin class, so the launch can
        // still go ahead.
        if (null == newActivityInfo) {
            Log.w(TAG, "redirectActivity: Get null plugin ActivityInfo, it must be something wrong!");
            newActivityInfo = createDefaultActivityInfo(
                    targetRecord, pluginName);
        } 
        
        // Hook AppCompat style
        if (PluginUtil.loadAppCompatCheck(pluginName)) {
            Log.d(TAG, "redirectActivity: setup Theme.AppCompat for AppCompatActivity: "
                    + newActivityInfo.name);
            ActivityInfo oldActivityInfo = (ActivityInfo) ReflectionHelper.readFieldOrNull(
                    targetRecord, targetRecord.getClass(), "activityInfo", true);
            if (oldActivityInfo != null) {
                int stubTheme = oldActivityInfo.getThemeResource();
                int oldTheme = newActivityInfo.getThemeResource();
                // A stub theme of 0 keeps the plugin's own theme; any non-zero stub theme replaces
                // it, because AppCompat activities need an AppCompat theme.
                if (stubTheme != 0) {
                    newActivityInfo.theme = stubTheme;
                    
                    Log.d(TAG, "redirectActivity: resolve theme of AppCompatActivity: "
                            + "old theme: 0x" + Integer.toHexString(oldTheme)
                            + ", apply stub activity theme: 0x" + Integer.toHexString(stubTheme));
                }
            }
        }
        
        // merge resolved information
        ReflectionHelper.writeFieldQuietly(targetRecord, targetRecord.getClass(), "activityInfo", newActivityInfo);
        
        // Runs after the record is rewritten, so the plugin activity is built against fresh
        // resources.
        PluginUtil.refreshResourcesCache();

    }


    /**
     * Returns null when the record is null or the name is empty. Otherwise it copies the stub's
     * ActivityInfo and points both name and targetActivity at the plugin class.
     */
    static ActivityInfo createDefaultActivityInfo(Object targetRecord, String pluginName) {
        Log.w(TAG, "Generating a default ActivityInfo for plugin activity: " + pluginName);
        if (null != targetRecord && !TextUtils.isEmpty(pluginName)) {
            ActivityInfo stockInfo = (ActivityInfo) ReflectionHelper.readFieldOrNull(targetRecord, targetRecord.getClass(), "activityInfo", true);
            ActivityInfo defaultInfo = new ActivityInfo(stockInfo);
            defaultInfo.name = pluginName;
            defaultInfo.targetActivity = pluginName;
            return defaultInfo;
        }
        return null;
    }
    
    /**
     * Cache the latest configuration; it is compared against the activity's
     * current configuration in handleConfigurationChange.
     * @param msg
     */
    private void updateConfiguration(Message msg) {
        configuration = (Configuration) msg.obj;
    }
    
    /**
     * Returns true only when the plugin activity was recreated here. Non-plugin activities and any
     * reflection failure return false, so the framework handles the change itself.
     */
    private boolean handleConfigurationChange(Message message) {
        try {
            activityThread = PluginUtil.getActivityThread();
            Map<IBinder, Object> activities = (Map<IBinder, Object>) ReflectionHelper
                    .readField(activityThread, activityThread.getClass(), "mActivities");
            Object obj = message.obj;
            Object activityToken = null;
            // The message object is either the activity token itself or an object that carries it
            // in activityToken; both cases are handled.
            if (obj instanceof IBinder) {
                activityToken = obj;
            } else {
                activityToken = ReflectionHelper.readField(obj, obj.getClass(), "activityToken");
            }
            Object activityRecord = activities.get(activityToken);
            Intent intent = PluginUtil.getIntentFromRecord(activityRecord);

            String pluginName = PluginUtil.unwrapIntent(intent);
            if (null == pluginName) return false;

            Activity activity = (Activity) ReflectionHelper.readField(
                    activityRecord, activityRecord.getClass(), "activity");

            Configuration currentConfig = (Configuration) ReflectionHelper.readField(activity, Activity.class, "mCurrentConfig");

            if (null != configuration) {
                int diff = currentConfig.diff(configuration);
                if (diff != 0) {    // if configurations changed
                    // Recreates only when a changed bit is not listed in the plugin activity's
                    // configChanges. For example, an orientation-only diff of 0x80 with
                    // configChanges holding orientation masks to 0 and is left to the framework,
                    // but with configChanges 0 it stays 0x80 and the activity is recreated.
                    if ((diff & ~HookInstaller.loadedActivities.get(pluginName).configChanges) != 0) { // recreate
                        return PluginUtil.recreateActivity(activity, activityThread, activityToken);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
