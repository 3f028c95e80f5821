/*
 * Checks that encryptTokenKey with true and then false gives the seed back under the same
 * password, iv, salt and count, and null under another password.
 */
package com.lorrotro.lorrotro.Controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EncryptionTest {

    @Test
    public void decryptsWhatItEncryptedAndRefusesAWrongPassword() {
        byte[] seed = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        // Fixed iv and salt bytes make every run encrypt the same way.
        byte[] iv = new byte[16];
        byte[] salt = new byte[32];
        Arrays.fill(iv, (byte) 7);
        Arrays.fill(salt, (byte) 9);

        byte[] encrypted = Encryption.encryptTokenKey(true, seed, "1234", iv, salt, 1000);
        // The 20-byte seed is expected to come back as 32 bytes of ciphertext.
        assertEquals(32, encrypted.length);
        assertArrayEquals(seed, Encryption.encryptTokenKey(false, encrypted, "1234", iv, salt, 1000));
        // A wrong password is expected to give null rather than an exception or wrong bytes.
        assertNull(Encryption.encryptTokenKey(false, encrypted, "4321", iv, salt, 1000));
    }
}
