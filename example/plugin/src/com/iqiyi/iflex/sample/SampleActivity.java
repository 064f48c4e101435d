package com.iqiyi.iflex.sample;

import android.app.Activity;
import android.os.Bundle;

public class SampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.sample_greeting));
    }
}
