package com.lorrotro.lorrotro.Controller;

import java.util.Base64;

/**
 * Standard base64 (with padding), as Import's URL-safe encoding builds on.
 */
public class Base64Coder {

    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
