package org.zalverex.crypto;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * init must be given parameters before generateKeyPair produces a pair.
 */
public interface AsymmetricCipherKeyPairGenerator
{
    void init(KeyGenerationParameters parameters);

    AsymmetricCipherKeyPair generateKeyPair();
}
