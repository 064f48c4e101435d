package com.iqiyi.iflex;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class LocalService extends Service {
    @Override
    public IBinder onBind(Intent arg0) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent it, int flags, int startId) {
        if (null == it || !it.hasExtra("command")) return START_STICKY;
        Intent raw = it.getParcelableExtra("target");
        int cmd = it.getIntExtra("command", 0);
        if (cmd <= 0) return START_STICKY;
        ComponentName cpn = null;
        PluginApk pa = null;
        if (raw != null) {
            cpn = raw.getComponent();
            pa = iFlex.getLoadedPlugin(cpn);
            if (pa != null) raw.setExtrasClassLoader(pa.getClassLoader());
        }
        switch (cmd) {
            case 1:
                iFlex.getServiceManager().startService(cpn, raw, pa);
                break;
            case 2:
                iFlex.getServiceManager().stopService(cpn);
                break;
            case 3:
                iFlex.getServiceManager().bindService(cpn, it, raw, pa);
                break;
            case 4:
                iFlex.getServiceManager().unbindService(it);
                break;
            default:
                break;
        }
        return START_STICKY;
    }
}
