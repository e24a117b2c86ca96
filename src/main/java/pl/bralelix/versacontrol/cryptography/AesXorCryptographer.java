package pl.bralelix.versacontrol.cryptography;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Panel link cipher: AES (24-byte key) in CBC mode (blocks XOR-chained, zero IV) with ciphertext
 * stealing, so the output is exactly as long as the input (at least 16 bytes). Each call stands
 * alone (no state), so one instance serves the handshake and both directions. Plain Java, also
 * used by the panel stand-in.
 */
public class AesXorCryptographer implements Cryptographer {

    private static final int BLOCK = 16;

    private final SecretKeySpec key;

    public AesXorCryptographer(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /**
     * CBC over the zero-padded input, then the last two blocks are swapped and the output cut to
     * the input length (CBC-CS3).
     */
    @Override
    public byte[] encrypt(byte[] data) {
        int n = checkLength(data);
        int blocks = (n + BLOCK - 1) / BLOCK;
        if (blocks == 1) {
            return run(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", data);
        }
        byte[] padded = Arrays.copyOf(data, blocks * BLOCK);
        byte[] y = run(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", padded);
        int last = (blocks - 1) * BLOCK;
        int prev = last - BLOCK;
        byte[] result = Arrays.copyOf(y, n);
        System.arraycopy(y, last, result, prev, BLOCK);
        System.arraycopy(y, prev, result, last, n - last);
        return result;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        int n = checkLength(data);
        int blocks = (n + BLOCK - 1) / BLOCK;
        if (blocks == 1) {
            return run(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", data);
        }
        int last = (blocks - 1) * BLOCK;
        int prev = last - BLOCK;
        int tail = n - last;
        // The full block before the tail is the encrypted last block; decrypting it gives the
        // zero-padded last plain block XOR the stolen block, whose missing bytes it thus holds.
        byte[] lastY = Arrays.copyOfRange(data, prev, last);
        byte[] z = run(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", lastY);
        byte[] y = Arrays.copyOf(data, blocks * BLOCK);
        System.arraycopy(data, last, y, prev, tail);
        System.arraycopy(z, tail, y, prev + tail, BLOCK - tail);
        System.arraycopy(lastY, 0, y, last, BLOCK);
        byte[] plain = run(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", y);
        return Arrays.copyOf(plain, n);
    }

    private static int checkLength(byte[] data) {
        if (data.length < BLOCK) {
            throw new IllegalArgumentException("At least " + BLOCK + " bytes needed, got " + data.length);
        }
        return data.length;
    }

    private byte[] run(int mode, String transformation, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            if (transformation.contains("CBC")) {
                cipher.init(mode, key, new IvParameterSpec(new byte[BLOCK]));
            } else {
                cipher.init(mode, key);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
