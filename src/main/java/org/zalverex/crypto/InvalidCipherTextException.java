package org.zalverex.crypto;

/**
 * Checked failure for input that does not decrypt properly, thrown from processBlock.
 */
public class InvalidCipherTextException
        extends CryptoException {
    /**
     * base constructor.
     */
    public InvalidCipherTextException() {
    }

    /**
     * create a InvalidCipherTextException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public InvalidCipherTextException(
            String message) {
        super(message);
    }
}
