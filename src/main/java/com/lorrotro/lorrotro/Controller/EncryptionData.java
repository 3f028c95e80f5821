package com.lorrotro.lorrotro.Controller;

/**
 * Used for storing encryption data
 */
public class EncryptionData
{
    public byte[] salt;
    public byte[] IV;
    public int Iterations;
    public byte[] EncryptedTokenSeed;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false.
     */
    public Boolean isEncrypted;
}
