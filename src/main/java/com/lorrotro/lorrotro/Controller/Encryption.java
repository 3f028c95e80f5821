/*
 * Makes random salts and IVs and runs password-based AES encryption or decryption over a byte
 * array. The key comes from the password, salt and iteration count, and CBC needs the IV, so
 * decrypting needs the same four values that encrypting used. No state is kept between calls.
 */
package com.lorrotro.lorrotro.Controller;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import java.security.SecureRandom;

public class Encryption {

    public static byte[] generateSalt() throws NoSuchAlgorithmException
    {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[32]; //256 bit size
        random.nextBytes(salt);
        return salt;
    }

    /**
     * 16 bytes is the AES block size, which is the IV length CBC needs.
     */
    public static byte[] generateIV() throws NoSuchAlgorithmException
    {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] iv = new byte[16]; //128 bit IV size
        random.nextBytes(iv);
        return iv;
    }

    /**
     * AES-256/CBC with PKCS5S2 key derivation; mode true encrypts, false decrypts.
     */
    public static byte[] encryptTokenKey(boolean mode, byte[] data, String password, byte[] iv, byte[] salt, int iterationCount){
        try
        {
            byte[] encrypted;

            org.bouncycastle.crypto.engines.AESEngine aes = new org.bouncycastle.crypto.engines.AESEngine();
            org.bouncycastle.crypto.modes.CBCBlockCipher cbc = new org.bouncycastle.crypto.modes.CBCBlockCipher(aes);
            org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher cipher = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(cbc);

            org.bouncycastle.crypto.PBEParametersGenerator gen = new org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator();
            gen.init(org.bouncycastle.crypto.PBEParametersGenerator.PKCS5PasswordToBytes(password.toCharArray()), salt, iterationCount);
            // Asking for 256 derived bits gives a 32-byte key, so AES-256 is used; mode true sets
            // the cipher to encrypt.
            cipher.init(mode, new org.bouncycastle.crypto.params.ParametersWithIV(gen.generateDerivedParameters(256), iv));

            // The buffer is sized for the largest possible output, and doFinal adds or removes
            // padding, so a 20-byte input encrypts to 32 bytes.
            encrypted = new byte[cipher.getOutputSize(data.length)];
            int noBytesProcessed = cipher.processBytes(data, 0, data.length, encrypted, 0);
            int totalLength = noBytesProcessed + cipher.doFinal(encrypted, noBytesProcessed);

            //the output size is only an upper bound because of padding, so trim to the real length
            byte[] realresult = new byte[totalLength];
            System.arraycopy(encrypted, 0, realresult, 0, totalLength);

            return realresult;
        }
        catch (DataLengthException | IllegalStateException | InvalidCipherTextException e)
        {
            // Bad padding on decrypt, such as from a wrong password, salt or IV, ends up here, so
            // callers must check for null.
            return null;
        }
    }
}
