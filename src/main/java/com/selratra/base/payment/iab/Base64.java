package com.selratra.base.payment.iab;

/**
 * Base64 text of bytes, on one line.
 */
public class Base64 {
    /**
     * NO_WRAP keeps the output on one line, with no newline every 76 characters.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
