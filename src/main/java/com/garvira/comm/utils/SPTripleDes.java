package com.garvira.comm.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES for the values the SDK keeps on disk (remembered user name and password), as
 * base64 text. Empty text stays empty; text that does not decrypt comes back as "".
 */
public class SPTripleDes {
    private static final byte[] KEY = "sportal-session-storage!".getBytes(StandardCharsets.US_ASCII);

    public static String encrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            // NO_WRAP gives one line, so the value can be stored as a single property or
            // preference line.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            // The input is trimmed, and DEFAULT accepts wrapped base64, so values with line breaks
            // or stray spaces still decode.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher is made on each call, because Cipher objects are not shared between
        // threads.
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "DESede"));
        return c;
    }
}
