package org.zalverex.crypto;

/**
 * init must be given parameters before generateKeyPair produces a pair.
 */
public interface AsymmetricCipherKeyPairGenerator
{
    void init(KeyGenerationParameters parameters);

    AsymmetricCipherKeyPair generateKeyPair();
}
