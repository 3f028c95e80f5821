/*
 * Turns a shared seed and a wall-clock time into an 8-digit code: the time is cut into steps of
 * stepSeconds, each step number is signed with the seed, and four bytes picked from the signature
 * become the code.
 */
package com.lorrotro.lorrotro.Controller;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 time-based one-time password with HMAC-SHA1 and 8 digits.
 */
public class TOTPAlgorithm {
    private static final int DIGITS = 8;
    private final byte[] seed;
    private final long stepSeconds;

    public TOTPAlgorithm(byte[] seed, long stepSeconds) {
        this.seed = seed;
        this.stepSeconds = stepSeconds;
    }

    /**
     * The code for the time step holding timeMillis, with leading zeros.
     */
    public String getOTP(long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed, "RAW"));
            // The counter is whole steps since the epoch as 8 big-endian bytes; with a 32-second
            // step, 65000 ms gives 65 / 32 = 2, so every time from 64000 to 95999 ms gets the same
            // code.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / stepSeconds).array());
            // The low four bits of the last byte choose where to read, 0 to 15, so offset + 3
            // stays inside the 20-byte SHA-1 result.
            int offset = hash[hash.length - 1] & 0xf;
            // Masking the top byte with 0x7f drops the sign bit, so the 31-bit number and the
            // remainder below are never negative.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // The remainder keeps the last eight decimal digits and the zero-padded format
            // restores short ones, so 1234567 is shown as 01234567.
            return String.format("%0" + DIGITS + "d", binary % 100000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
