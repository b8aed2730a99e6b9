package com.garvira.sportal.sdk;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Runs SDK calls off the main thread, reads codes from the gateway's log, computes TOTP (RFC 6238). */
public final class SecIDTestSupport {
    private SecIDTestSupport() {
    }

    public static <T> T off(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get(30, TimeUnit.SECONDS);
    }

    /** The last code the gateway sent to user (its log line "... code NNNNNN sent by ... to user"). */
    public static String lastCode(List<String> log, String user) {
        String code = null;
        for (String line : log) {
            Matcher m = Pattern.compile("code (\\d+) sent by \\w+ to " + user + "$").matcher(line);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** HMAC-SHA1 TOTP of key at unix time t. */
    public static String totp(byte[] key, long t, int step, int digits) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(t / step).array());
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format(Locale.ENGLISH, "%0" + digits + "d", bin % (int) Math.pow(10, digits));
    }

    /** Whether token is the TOTP of now or of the step just before (the call took a moment). */
    public static boolean isCurrentTotp(String token, byte[] key, int step, int digits) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return token.equals(totp(key, now, step, digits)) || token.equals(totp(key, now - 1, step, digits));
    }
}
