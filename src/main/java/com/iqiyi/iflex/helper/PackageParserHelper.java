/*
 * Parses an APK file into a PackageParser.Package with its signing certificates collected, picking
 * one of three nested parsers by SDK level: N and later, Lollipop to M, and earlier. Each parser
 * first parses the package and then collects certificates on the same parser instance. Any failure
 * in either step becomes an IllegalStateException, so callers get a package or an exception.
 * Framework methods whose signatures differ across versions are reached through ReflectionHelper.
 */
package com.iqiyi.iflex.helper;

import android.content.Context;
import android.content.pm.PackageParser;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

public final class PackageParserHelper {

   /**
    * flags goes unchanged into parsing and, below P, into certificate collection; context is used
    * only on the pre-Lollipop path, for display metrics.
    */
   public static final PackageParser.Package parsePackage(Context context, File apk, int flags) {
      Log.d("iFlex", "parsePackage: " + apk);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         return Api24Parser.parse(context, apk, flags);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         return Api21Parser.parse(context, apk, flags);
      }
      return LegacyParser.parse(context, apk, flags);
   }

   private static final class Api21Parser {
      static final PackageParser.Package parse(Context context, File apk, int flags) {
         PackageParser parser = new PackageParser();
         PackageParser.Package pkg = null;
         try {
            pkg = parser.parsePackage(apk, flags);
         } catch (PackageParser.PackageParserException e) {
            throw new IllegalStateException(e);
         }
         try {
            // Invoked through ReflectionHelper by its declared signature (Package, int) on the
            // same parser that produced pkg.
            ReflectionHelper.invokeDeclaredMethod(PackageParser.class, "collectCertificates", parser,
                  new Class[]{PackageParser.Package.class, int.class}, pkg, flags);
         } catch (Throwable e) {
            throw new IllegalStateException(e);
         }
         return pkg;
      }
   }

   private static final class Api24Parser {
      static final PackageParser.Package parse(Context context, File apk, int flags) {
         PackageParser parser = new PackageParser();
         PackageParser.Package pkg = null;
         try {
        	 pkg = parser.parsePackage(apk, flags);
         } catch (PackageParser.PackageParserException e) {
            throw new IllegalStateException(e);
         }
         try {
            // From API 28 on collectCertificates is static and takes whether to skip verification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
               PackageParser.collectCertificates(pkg, false);
            } else {
               // Below P the call is the same reflective (Package, int) instance call used by
               // Api21Parser.
               ReflectionHelper.invokeDeclaredMethod(PackageParser.class, "collectCertificates", parser,
                     new Class[]{PackageParser.Package.class, int.class}, pkg, flags);
            }
         } catch (Throwable t) {
        	 throw new IllegalStateException(t);
         }
         return pkg;
      }
   }

   private static final class LegacyParser {
      static final PackageParser.Package parse(Context context, File apk, int flags) {
         PackageParser parser;
         try {
            // Before Lollipop, PackageParser takes the archive path in its constructor, which is
            // looked up reflectively.
            parser = PackageParser.class.getConstructor(String.class).newInstance(apk.getAbsolutePath());
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
         // Display metrics are a required argument of the older four-argument parsePackage.
         DisplayMetrics metrics = context.getResources().getDisplayMetrics();
         PackageParser.Package pkg = ReflectionHelper.invokeDeclaredMethod(PackageParser.class, "parsePackage", parser,
               new Class[]{File.class, String.class, DisplayMetrics.class, int.class}, apk, apk.getAbsolutePath(), metrics, flags);
         // The older collectCertificates reports success as a boolean, so any result other than
         // Boolean.TRUE, null included, is treated as failure.
         Object collected = ReflectionHelper.invokeMethodSafely(PackageParser.class, parser, "collectCertificates", pkg, Integer.valueOf(flags));
         if (!Boolean.TRUE.equals(collected)) {
            throw new IllegalStateException("collectCertificates failed: " + apk);
         }
         return pkg;
      }
   }
}
