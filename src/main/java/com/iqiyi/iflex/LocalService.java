/*
 * Service that carries out plugin service commands. onStartCommand reads a "command" int and an
 * optional "target" Intent, finds the loaded plugin that owns the target's component, and hands
 * start, stop, bind or unbind to iFlex's service manager.
 */
package com.iqiyi.iflex;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.iqiyi.iflex.handler.ActivityManagerProxy;

public class LocalService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a missing command or a command of zero or less ends early; START_STICKY
        // is returned on every path.
        if (null == intent || !intent.hasExtra("command")) return START_STICKY;
        Intent target = intent.getParcelableExtra("target");
        int cmd = intent.getIntExtra("command", 0);
        if (cmd <= 0) return START_STICKY;
        ComponentName component = null;
        PluginApk plugin = null;
        if (target != null) {
            component = target.getComponent();
            plugin = iFlex.getLoadedPlugin(component);
            // Setting the plugin's class loader on the target lets Parcelable extras defined in
            // the plugin be unmarshalled.
            if (plugin != null) target.setExtrasClassLoader(plugin.getClassLoader());
        }
        switch (cmd) {
            case ActivityManagerProxy.COMMAND_START:
                iFlex.getServiceManager().startService(component, target, plugin);
                break;
            case ActivityManagerProxy.COMMAND_STOP:
                iFlex.getServiceManager().stopService(component);
                break;
            case ActivityManagerProxy.COMMAND_BIND:
                // Bind passes the outer intent as well as the target, while unbind uses only the
                // outer intent.
                iFlex.getServiceManager().bindService(component, intent, target, plugin);
                break;
            case ActivityManagerProxy.COMMAND_UNBIND:
                iFlex.getServiceManager().unbindService(intent);
                break;
            default:
                break;
        }
        return START_STICKY;
    }
}
