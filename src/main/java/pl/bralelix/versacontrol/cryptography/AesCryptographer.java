/*
 * Encrypts and decrypts byte arrays with one AES key, using a new random IV each time. encrypt
 * returns the IV followed by the ciphertext, and decrypt splits that layout apart again. Every
 * checked crypto exception is wrapped in an IllegalStateException by run.
 */
package pl.bralelix.versacontrol.cryptography;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a random IV written before the ciphertext. Any input length is
 * accepted; a wrong key fails in the padding check (IllegalStateException) or yields garbage.
 */
public class AesCryptographer implements Cryptographer {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One AES block; the CBC IV has to be this size.
     */
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public AesCryptographer(byte[] key) {
        // AES accepts only 16-, 24- or 32-byte keys; any other length fails later in cipher.init,
        // which surfaces as an IllegalStateException.
        this.key = new SecretKeySpec(key, "AES");
    }

    @Override
    public byte[] encrypt(byte[] data) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call means the same plaintext encrypts to different bytes each time.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = run(Cipher.ENCRYPT_MODE, iv, data, 0, data.length);
        // Example: a 5-byte plaintext pads to 16 ciphertext bytes, so the result is 32 bytes, the
        // IV at 0 to 15 and the ciphertext at 16 to 31.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        // Even an empty plaintext pads to one 16-byte block, so a valid input is at least the IV
        // plus one block, 32 bytes.
        if (data.length < 2 * IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted data too short");
        }
        // The first 16 bytes are the IV, and only the bytes after them are decrypted.
        return run(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH), data, IV_LENGTH,
                data.length - IV_LENGTH);
    }

    private byte[] run(int mode, byte[] iv, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, new IvParameterSpec(iv));
            // A ciphertext whose length is not a multiple of 16 is rejected here with
            // IllegalBlockSizeException, which run wraps.
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
