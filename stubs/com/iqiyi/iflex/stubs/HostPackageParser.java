package com.iqiyi.iflex.stubs;

import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageParser;

/**
 * Stand-in for Android's certificate collection from an APK, which under Robolectric cannot run
 * (its jar verification is native). It checks the APK's v1 (jar) signature with the JVM's own jar
 * verification and, like Android, refuses an APK with an entry that is unsigned, signed by other
 * signers than the rest, or altered after signing.
 */
@Implements(PackageParser.class)
public class HostPackageParser extends ShadowPackageParser {

    @Implementation
    protected static void collectCertificates(PackageParser.Package pkg, boolean skipVerify)
            throws PackageParser.PackageParserException {
        CodeSigner[] signers = null;
        // skipVerify is ignored and entries are always verified, where Android with skipVerify
        // reads the certificates without checking digests.
        try (JarFile jar = new JarFile(pkg.baseCodePath, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // An entry's signers are known, and its digest checked, once it has been read.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.transferTo(java.io.OutputStream.nullOutputStream());
                }
                CodeSigner[] entrySigners = entry.getCodeSigners();
                if (entrySigners == null) {
                    throw new PackageParser.PackageParserException(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES,
                            "Package " + pkg.baseCodePath + " has no certificates at entry " + entry.getName());
                }
                if (signers == null) {
                    signers = entrySigners;
                } else if (!Arrays.equals(signers, entrySigners)) {
                    throw new PackageParser.PackageParserException(PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES,
                            "Package " + pkg.baseCodePath + " has mismatched certificates at entry " + entry.getName());
                }
            }
            if (signers == null) {
                throw new PackageParser.PackageParserException(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES,
                        "Package " + pkg.baseCodePath + " has no certificates");
            }
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            // The JAR scheme is always recorded; a v2 or v3 signature block is never read, unlike
            // Android.
            pkg.mSigningDetails = new PackageParser.SigningDetails(signatures,
                    PackageParser.SigningDetails.SignatureSchemeVersion.JAR);
        } catch (PackageParser.PackageParserException e) {
            throw e;
        } catch (CertificateException e) {
            throw new PackageParser.PackageParserException(PackageManager.INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING,
                    "Failed to collect certificates from " + pkg.baseCodePath, e);
        } catch (Exception e) {
            // an altered entry fails the JVM's digest check with a SecurityException
            throw new PackageParser.PackageParserException(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES,
                    "Failed to collect certificates from " + pkg.baseCodePath, e);
        }
    }
}
