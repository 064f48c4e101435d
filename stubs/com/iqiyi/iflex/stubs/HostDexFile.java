package com.iqiyi.iflex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexFile;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

/**
 * Stand-in for ART's class loading from a dex file: Robolectric leaves DexFile's natives empty.
 * A plug-in APK built for this host carries its compiled .class files (the JVM's form of
 * classes.dex); a class is read from the APK that the DexFile names and defined in the loader
 * that asks for it, as ART defines a dex class. A file that holds no class cannot be opened,
 * as ART refuses a file without dex.
 */
@Implements(DexFile.class)
public class HostDexFile extends ShadowDexFile {

    @Implementation
    protected static Object openDexFileNative(String sourceName, String outputName, int flags, ClassLoader loader,
            @ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) throws IOException {
        try (ZipFile apk = new ZipFile(sourceName)) {
            if (apk.stream().noneMatch(entry -> entry.getName().endsWith(".class"))) {
                throw new IOException("No original dex files found for dex location " + sourceName);
            }
        }
        // Returns null as the cookie where ART returns a native handle; defineClassNative ignores
        // it.
        return null;
    }

    @Implementation
    protected static Class<?> defineClassNative(String name, ClassLoader loader, Object cookie, DexFile dexFile)
            throws ClassNotFoundException {
        try (ZipFile apk = new ZipFile(dexFile.getName())) {
            ZipEntry entry = apk.getEntry(name.replace('.', '/') + ".class");
            if (entry == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = apk.getInputStream(entry)) {
                in.transferTo(bytes);
            }
            byte[] code = bytes.toByteArray();
            Method define = ClassLoader.class.getDeclaredMethod("defineClass",
                    String.class, byte[].class, int.class, int.class);
            define.setAccessible(true);
            return (Class<?>) define.invoke(loader, name, code, 0, code.length);
        } catch (Exception e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
