package pl.bralelix.versacontrol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Contains methods to generate a salt and hash of a password according to the SHA-512 algorithm.
 */
public class PasswordHelper {

    /**
     * Generate a salt by UUID
     */
    public static String generateSalt() {

        // 32 hex characters: the UUID string without its four hyphens.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Generate a hash of a password according to the SHA-512 algorithm
     * @param password
     * @param salt for the hash algorithm
     * @return string containing the hash
     */
    public static String generateHash(String password, String salt) {

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // The hash input is the password followed by the salt, encoded in the platform default
            // charset.
            md.update(password.concat(salt).getBytes());

            byte bytes[] = md.digest();
            StringBuilder sb = new StringBuilder();
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte
            // 0x0a becomes "0a". The 64 digest bytes give 128 characters.
            for(byte b: bytes)
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-512 algorithm not found");
        }
    }
}
