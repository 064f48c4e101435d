/*
 * Gives the sample plug-in distinct activity class names that reuse SampleActivity's behaviour, so
 * each can have its own manifest entry and the host tests can check which stub each one is
 * assigned.
 */
package com.iqiyi.iflex.sample;

import android.support.v7.app.AppCompatActivity;

/** Activities that differ from SampleActivity only in what the manifest declares for them. */
public final class Activities {
    public static class Translucent extends SampleActivity {
    }

    public static class RemoteActivity extends SampleActivity {
    }

    /**
     * The only one not extending SampleActivity; PluginActivityTest expects loadAppCompatCheck to
     * return true for it.
     */
    public static class Compat extends AppCompatActivity {
    }

    public static class Top1 extends SampleActivity {
    }

    public static class Top2 extends SampleActivity {
    }

    public static class Task extends SampleActivity {
    }

    public static class Instance extends SampleActivity {
    }

    public static class Away1 extends SampleActivity {
    }

    public static class Away2 extends SampleActivity {
    }

    public static class Away3 extends SampleActivity {
    }

    public static class Away4 extends SampleActivity {
    }

    public static class Elsewhere extends SampleActivity {
    }
}
