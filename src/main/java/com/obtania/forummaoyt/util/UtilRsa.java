package com.obtania.forummaoyt.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts passwords before they are sent to the server (login, register, password change).
 * The server holds the private half of the key pair; see stubs/server/README-keys.txt.
 */
public class UtilRsa {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Public half of the 2048-bit RSA key pair, X.509 SubjectPublicKeyInfo (DER) in Base64.
     * The private half is stubs/server/rsa-private.pem.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuaECpRrKDY53Ku65H+8RQVmTVjYGrVyz"
            + "1R6WSYo90ZqYGyJHbPMwc+LQYAw8Mtnlc6uA6NmKBJyrcgzNH7+fBZmua9gEHQSIoQNVF/YMKMym"
            + "mzBnbWIQTe/hKM5LQRePxAeN560vElLA+L92z1cWcXmYcKfsdSh1JLO0PgXSN4q3DTIKMpCf1ksF"
            + "hUUxr2CmVHSQf7rWjoaaxFUVaRfRWPJQcc+x514vJQJeICle27Qem+tCdCpLhpxQQO6xJMKpbRbJ"
            + "ZYek5nychWSh6yyaU+3J8qB8q2dyWOLn5/5/jyMZ0mMBTljReQEGBNG5yHFz2UaGQP6RpT+rYXks"
            + "4jhkgQIDAQAB";

    private static PublicKey publicKey;

    private UtilRsa() {
    }

    /**
     * Encrypts the UTF-8 bytes of text with the embedded public key (RSA/ECB/PKCS1Padding) and
     * returns the cipher text as Base64 without line breaks. A null text is encrypted as "", so
     * the request still carries a value and the server simply rejects it. The random padding
     * makes every call give a different result for the same text. At most 245 bytes of UTF-8
     * fit into one 2048-bit block; longer input throws IllegalStateException.
     */
    public static String encryptByPublic(String text) {
        if (text == null) {
            text = "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            byte[] encrypted = cipher.doFinal(text.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }

    private static synchronized PublicKey getPublicKey() throws GeneralSecurityException {
        if (publicKey == null) {
            byte[] der = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        }
        return publicKey;
    }
}
