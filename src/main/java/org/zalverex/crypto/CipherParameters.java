package org.zalverex.crypto;

/**
 * Marker interface with no methods; implementations carry keys and settings passed to init.
 */
public interface CipherParameters
{
}
