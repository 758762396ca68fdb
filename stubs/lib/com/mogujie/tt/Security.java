/* Stand-in for TeamTalk's com.mogujie.tt.Security (a JNI class; not served by any registry), written from the app's calls. */
package com.mogujie.tt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message and password helpers. EncryptMsg gives Base64 text (ASCII bytes) of a random IV followed
 * by the AES/CBC ciphertext under a fixed app key; DecryptMsg reverses it. EncryptPass gives the
 * SHA-256 hex digest (64 ASCII characters).
 */
public class Security {
    private static final Security INSTANCE = new Security();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    private Security() {
        mKey = new SecretKeySpec(Arrays.copyOf(sha256("com.obtania.forummaoyt.im.message-key"), 16), "AES");
    }

    public static Security getInstance() {
        return INSTANCE;
    }

    public byte[] EncryptMsg(String msg) {
        try {
            byte[] iv = new byte[16];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal((msg == null ? "" : msg).getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return Base64.encode(all, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Inverse of EncryptMsg: takes its text, returns the UTF-8 bytes of the original message. */
    public byte[] DecryptMsg(String msg) {
        try {
            byte[] all = Base64.decode(msg, Base64.NO_WRAP);
            if (all.length < 32) throw new IllegalArgumentException("not an encrypted message");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(all, 0, 16));
            return cipher.doFinal(all, 16, all.length - 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an encrypted message", e);
        }
    }

    public byte[] EncryptPass(String pass) {
        byte[] digest = sha256(pass == null ? "" : pass);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
