package com.iqiyi.iflex.host;

import android.app.Activity;

/** The host's own activity, from which plug-in activities are started. */
public class HostActivity extends Activity {
}
