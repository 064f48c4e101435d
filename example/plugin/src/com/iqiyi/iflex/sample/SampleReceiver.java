/*
 * Keeps the last broadcast Intent it received in a static field, so the host can read its action
 * and extras.
 */
package com.iqiyi.iflex.sample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SampleReceiver extends BroadcastReceiver {
    public static Intent lastReceived;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReceived = intent;
    }
}
