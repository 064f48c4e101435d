package com.iqiyi.iflex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system's part in starting an activity, where Robolectric records the intent
 * and launches nothing. When the host app declares the component that the intent names, it is
 * launched later on the main thread as ActivityThread launches it: handed to the app as a
 * LaunchActivityItem, created through the instrumentation's newActivity with the app's class
 * loader, recorded in ActivityThread's mActivities with the item's ActivityInfo, and taken
 * through its lifecycle. HostActivity destroys it once it finishes.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        Instrumentation.ActivityResult result =
                super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        Intent delivered = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> launch(delivered));
        return result;
    }

    private static void launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        ActivityInfo info;
        try {
            // An implicit intent, or a component the host does not declare, is dropped silently;
            // Android resolves the first and throws ActivityNotFoundException for the second.
            if (component == null) {
                return;
            }
            info = app.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        ActivityThread thread = ActivityThread.currentActivityThread();
        LaunchActivityItem item = ReflectionHelpers.callConstructor(LaunchActivityItem.class);
        ReflectionHelpers.setField(item, "mIntent", intent);
        ReflectionHelpers.setField(item, "mInfo", info);
        if (executeTransaction(thread, item)) {
            return;
        }
        info = ReflectionHelpers.getField(item, "mInfo");
        String className = info.targetActivity != null ? info.targetActivity : component.getClassName();
        Activity activity;
        try {
            activity = thread.getInstrumentation().newActivity(app.getClassLoader(), className, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<Activity> controller = ActivityController.of(activity, intent);
        // Robolectric's attach declares the class it was given in the host package, which
        // declares only the component that was launched.
        if (!activity.getClass().getName().equals(component.getClassName())) {
            shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, activity.getClass()));
        }
        ActivityThread.ActivityClientRecord record = new ActivityThread.ActivityClientRecord();
        record.token = activity.getActivityToken();
        ReflectionHelpers.setField(record, "intent", intent);
        ReflectionHelpers.setField(record, "activity", activity);
        ReflectionHelpers.setField(record, "activityInfo", info);
        activities().put(record.token, record);
        controller.setup();
    }

    /**
     * Sends the item in a ClientTransaction as EXECUTE_TRANSACTION (159), as the system does from
     * API 28 on. Only the handler's callback runs here; true means it consumed the message.
     */
    private static boolean executeTransaction(ActivityThread thread, LaunchActivityItem item) {
        ClientTransaction transaction = ClientTransaction.obtain(thread.getApplicationThread());
        transaction.addTransactionItem(item);
        Handler mH = ReflectionHelpers.getField(thread, "mH");
        Handler.Callback callback = ReflectionHelpers.getField(mH, "mCallback");
        // The message goes straight to the callback and is never queued; if no callback consumes
        // it, the launch continues below.
        return callback != null && callback.handleMessage(Message.obtain(mH, 159, transaction));
    }

    static ArrayMap<IBinder, Object> activities() {
        return ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mActivities");
    }
}
