/*
 * Reads the running app's own signing certificate through PackageManager, hashes its full encoded
 * form with SHA-1 and returns it as uppercase, colon-separated hex. The first non-empty result is
 * kept in the static cacheSign and returned on later calls until reset() clears it. A null context
 * or any failure returns an empty string, which is not cached, so the next call tries again. API
 * 28 and above read signingInfo, while older releases read the signatures array.
 */
package com.obtania.forummaoyt.meet.other;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * 获取包名签名工具类
 */
public class SignCheckUtils {
    /**
     * Last formatted fingerprint; null or empty means getSHA1 has to compute it again.
     */
    private static String cacheSign;

    public static void reset() {
        cacheSign = null;
    }

    /**
     * 获取当前应用程序签名证书的SHA1
     *
     * @param context 上下文对象
     * @return 返回冒号分隔的SHA1，失败时返回空串
     */
    public static String getSHA1(Context context) {
        final String cache = cacheSign;
        if (null != cache && cache.length() > 0) {
            return cacheSign;
        }
        if (null == context) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                // With several signers the current APK signers are used; with a single signer the
                // rotation history is used, and only its first entry is read below.
                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    signatures = packageInfo.signingInfo.getApkContentsSigners();
                } else {
                    signatures = packageInfo.signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }

            if (null != signatures && signatures.length > 0) {
                Signature signature = signatures[0];
                if (null != signature) {
                    byte[] raw = signature.toByteArray();
                    ByteArrayInputStream in = new ByteArrayInputStream(raw);
                    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                    Certificate cert = certFactory.generateCertificate(in);
                    MessageDigest digest = MessageDigest.getInstance("SHA1");
                    // The digest covers the whole encoded certificate, not only its public key, so
                    // the result is the certificate's SHA-1 fingerprint.
                    byte[] publicKey = digest.digest(cert.getEncoded());
                    // Assigning here fills the cache only on success; every error path below
                    // returns an empty string without touching it.
                    return cacheSign = formatSHA1(publicKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String formatSHA1(byte[] bytes) {
        if (null == bytes) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // toHexString sign-extends negative bytes, so (byte)0xF3 gives "fffffff3" and only the
            // last two digits are kept, while 0x0A gives "a" and is padded to "0A"; a 20-byte
            // digest therefore yields 59 characters.
            String mid = Integer.toHexString(bytes[i]);
            int length = mid.length();
            if (1 == length) {
                sb.append("0");
            } else if (length > 2) {
                mid = mid.substring(length - 2);
            }
            mid = mid.toUpperCase();
            sb.append(mid);
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }
}
