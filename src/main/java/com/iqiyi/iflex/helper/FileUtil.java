/*
 * Resolves and creates the app-private directories that hold plugin files, copies a bundled asset
 * out to a file, and turns a short class name into a fully qualified one. The path methods read
 * the application context from iFlex.getContext(), so iFlex must have a context first: without
 * one, getFileInRootDir returns null and the directory getters throw IllegalStateException.
 * extractAssetFile writes to whatever File it is given, such as one under these directories.
 */
package com.iqiyi.iflex.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.iflex.iFlex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

   /**
    * These names are public and not final, so a change at runtime moves every path resolved
    * afterwards.
    */
   public static String rootDirName = "iflex";
   public static String pluginDexName = "plugin.dex";
   public static String pluginApkDirName = "iflex_plugin_apk";
   public static String apkSuffix = ".apk";

   /**
    * Builds the path under the files-dir entry named rootDirName, but creates neither that
    * directory nor the file; ensureDirExists on the parent does that when needed.
    */
   public static File getFileInRootDir(String fileName) {
      Context context = iFlex.getContext();
      if (context == null || TextUtils.isEmpty(fileName)) {
         return null;
      }
      File root = context.getFileStreamPath(rootDirName);
      return new File(root, fileName);
   }

   public static File getApkDir() {
      return getOrCreateDir(pluginApkDirName);
   }

   /**
    * Resolves the same directory as getApkDir, since both pass pluginApkDirName.
    */
   public static File getPluginApkDir() {
      return getOrCreateDir(pluginApkDirName);
   }

   private static File getOrCreateDir(String dirName) {
      if (TextUtils.isEmpty(dirName)) {
         return null;
      }
      Context context = iFlex.getContext();
      if (context == null) {
         throw new IllegalStateException("Context is null, call iFlex.init() first.");
      }
      // Mode 0 is Context.MODE_PRIVATE; getDir returns a directory named with an "app_" prefix
      // inside the app's data directory.
      File dir = context.getDir(dirName, 0);
      if (!dir.exists()) {
         dir.mkdirs();
      }
      return dir;
   }

   /**
    * Copies the asset in 1 KB chunks, replacing any existing outFile. Returns false for a null
    * file or empty name, and for a FileNotFoundException from opening either the asset or outFile;
    * returns true after a full copy; any other IOException becomes an IllegalStateException. Both
    * streams are closed in finally on every path.
    */
   public static boolean extractAssetFile(String assetName, File outFile) {
      Log.d("iFlex.FileUtil", "extractAssetFile: assetName=" + assetName + ", outFile=" + outFile);
      if (outFile == null || TextUtils.isEmpty(assetName)) {
         Log.e("iFlex.FileUtil", "extractAssetApk: error: params is null");
         return false;
      }

      boolean result = false;
      InputStream in = null;
      FileOutputStream out = null;
      try {
         in = iFlex.getContext().getAssets().open(assetName);
         if (outFile.exists()) {// delete old file
            outFile.delete();
         }
         out = new FileOutputStream(outFile);
         byte[] buff = new byte[1024];
         int len = -1;
         while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
         }
         out.flush();
         result = true;
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         Log.e("iFlex.FileUtil", "extractAssetFile: error: miss apk in asstes: " + assetName);
      } catch (IOException e) {
         e.printStackTrace();
         throw new IllegalStateException("extract assets file failed!");
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (out != null) {
            try {
               out.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return result;
   }

   /**
    * Examples with pkg "com.a": ".Main" gives "com.a.Main", "Main" gives "com.a.Main",
    * "com.b.Main" is kept as is, and "Com.b.Main" gives null because a dotted name must start with
    * a lowercase letter. A null or empty name also gives null. Results are interned, so equal
    * names share one String instance.
    */
   public static String qualifyClassName(String pkg, CharSequence clsNameStr) {
      if (clsNameStr == null || clsNameStr.length() <= 0) {
         return null;
      }
      String clsName = clsNameStr.toString();
      char c = clsName.charAt(0);
      if (c == '.') {
         return (pkg+clsName).intern();
      }
      if (clsName.indexOf('.') < 0) {
         StringBuilder b = new StringBuilder(pkg);
         b.append('.');
         b.append(clsName);
         return b.toString().intern();
      }
      if (c >= 'a' && c <= 'z') {
         return clsName.intern();
      }
      return null;
   }

   /**
    * A null directory or one that already exists is left alone.
    */
   public static void ensureDirExists(File dir) {
      if (dir != null && !dir.exists()) {
         dir.mkdirs();
      }
   }
}
