/*
 * Scans plugin APK files and registers each new one. A file not yet a value in
 * iFlex.scannedPluginApks is parsed into a PluginApk. A valid result is recorded in
 * scannedPluginApks (package name to file) and in loadedPlugins (package name to PluginApk).
 */
package com.iqiyi.iflex;

import android.util.Log;

import java.io.File;

public class ApkScanner {
    static void checkPluginApks(File[] apks) {
        if (null != apks && apks.length > 0) {
            for (File apk : apks) {
                // Files already mapped are skipped, so repeat scans never reparse an APK.
                if (!iFlex.scannedPluginApks.containsValue(apk)) {
                    checkPluginApk(apk);
                }
            }
        }
    }

    private static boolean checkPluginApk(File checkedFile) {
        boolean valid;

        Log.d("iFlex.ApkParser", "parseAndCheckPluginApk: apk=" + checkedFile.getAbsolutePath());

        if (null == checkedFile) {
            valid = false;
        } else {
            PluginApk checkedApk = new PluginApk(iFlex.getContext(), checkedFile.getAbsolutePath());

            // PluginApk clears valid when its package name is already scanned, so a second APK
            // with the same package is dropped here.
            if (!checkedApk.valid) {
                valid = false;
            } else {
                iFlex.scannedPluginApks.put(checkedApk.getPackageName(), checkedFile);
                Log.d("iFlex.ApkParser", "parseAndCheckPluginApk: checked plugin Apk=" + checkedApk.getPackageName());

                iFlex.loadedPlugins.put(checkedApk.getPackageName(), checkedApk);

                valid = true;
            }
        }

        return valid;
    }
}
