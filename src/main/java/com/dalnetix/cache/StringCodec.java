package com.dalnetix.cache;

import java.util.Base64;

/**
 * Bytes as URL-safe Base64 text, as the nav and checkpwd requests put them in a URL and read the
 * replies.
 */
public class StringCodec {
    public static String encode(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    public static byte[] decode(byte[] text) {
        return Base64.getUrlDecoder().decode(text);
    }
}
