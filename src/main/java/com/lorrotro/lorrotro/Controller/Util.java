package com.lorrotro.lorrotro.Controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Stream, hex and list helpers used by the import and token screens.
 */
public class Util {

    /**
     * Reads the whole stream as text in the given charset and closes it.
     */
    public static String readStringFromStream(InputStream is, String charsetName) throws IOException {
        return new String(readBytesFromStream(is), charsetName);
    }

    /**
     * Reads the whole stream and closes it.
     */
    public static byte[] readBytesFromStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * "0aff" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            sb.append(i == 0 ? "" : separator).append(items.get(i));
        }
        return sb.toString();
    }
}
