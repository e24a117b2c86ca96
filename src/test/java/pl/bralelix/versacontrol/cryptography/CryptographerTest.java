package pl.bralelix.versacontrol.cryptography;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class CryptographerTest {

    private static byte[] md5(String password) throws Exception {
        return MessageDigest.getInstance("MD5").digest(password.getBytes(Charset.forName("UTF-8")));
    }

    @Test
    public void aesRoundTripAndWrongPasswordRefused() throws Exception {
        byte[] json = "{\"centrals\":[{\"name\":\"Home\",\"mac\":\"0A1B2C3D4E5F\"}]}".getBytes("UTF-8");
        byte[] encrypted = new AesCryptographer(md5("secret1")).encrypt(json);

        assertArrayEquals(json, new AesCryptographer(md5("secret1")).decrypt(encrypted));

        byte[] wrong;
        try {
            wrong = new AesCryptographer(md5("secret2")).decrypt(encrypted);
        } catch (RuntimeException e) {
            return;
        }
        assertFalse(Arrays.equals(json, wrong));
    }

    @Test
    public void aesXorRoundTripKeepsLength() throws Exception {
        byte[] key = new byte[24];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 7 + 3);
        }
        Cryptographer cryptographer = new AesXorCryptographer(key);
        for (int length : new int[] { 16, 37 }) {
            byte[] plain = new byte[length];
            for (int i = 0; i < length; i++) {
                plain[i] = (byte) i;
            }
            byte[] encrypted = cryptographer.encrypt(plain);

            assertEquals(length, encrypted.length);
            assertFalse(Arrays.equals(plain, encrypted));
            assertArrayEquals(encrypted, cryptographer.encrypt(plain));
            assertArrayEquals(plain, cryptographer.decrypt(encrypted));
        }
    }
}
