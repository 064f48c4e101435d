package com.iqiyi.iflex.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system's part in finishing an activity: once finish() is called, the activity
 * is paused, stopped and destroyed on the main thread, and leaves ActivityThread's mActivities.
 * Robolectric only marks it finishing.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void finish() {
        super.finish();
        ActivityController<?> controller = ReflectionHelpers.getField(this, "controller");
        // Posted, so the destroy runs after finish() returns, not inside it.
        new Handler(Looper.getMainLooper()).post(() -> {
            controller.pause().stop().destroy();
            HostInstrumentation.activities().remove(activity.getActivityToken());
        });
    }
}
