package pl.bralelix.versacontrol.cryptography;

/**
 * Symmetric cipher used for the panel link, backup files and QR codes. Failures are thrown as
 * unchecked exceptions, since the frame reader and writer may only throw IOException.
 */
public interface Cryptographer {

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
