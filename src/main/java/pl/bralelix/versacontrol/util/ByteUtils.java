/*
 * Converts byte arrays to strings and to big-endian ints and back, reads single bits, and produces
 * secure random bytes. The integer conversions go through ByteBuffer, whose default big-endian
 * order puts the most significant byte first.
 */
package pl.bralelix.versacontrol.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

public class ByteUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String toAscii(byte[] bytes){
        return toAscii(bytes, Charset.defaultCharset());
    }

    public static String toAscii(byte[] bytes, Charset charset){
        return new String(bytes, charset);
    }

    public static String toAscii(byte[] bytes, int offset, int length, Charset charset){
        return new String(bytes, offset, length, charset);
    }

    public static int byteArrayToInt(byte[] b) {
        return byteArrayToInt(b, 0, b.length);
    }

    public static int byteArrayToInt(byte[] b, int offset, int length) {
        if (length > 4) throw new IllegalArgumentException("Number of bytes can't be greater then 1 integer length - 4 bytes");
        byte[] target = new byte[4];
        Arrays.fill(target, (byte) 0);

        // Bytes are copied right-aligned into a zeroed 4-byte buffer, so shorter input is
        // zero-extended: {0x01, 0x02} becomes 00 00 01 02, which is 258.
        System.arraycopy(b, offset, target, target.length-length, length);
        return ByteBuffer.wrap(target).getInt();
    }

    public static byte[] intToByteArray(final int i) {
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    public static byte[] intToByteArray(final int i, final int bytes) {
        if (bytes > 4) throw new IllegalArgumentException("Number of bytes can't be greater then 1 integer length - 4 bytes");
        byte[] temp = intToByteArray(i);
        byte[] result = new byte[bytes];
        // Keeps only the low-order `bytes` bytes of the big-endian form; for example, 258 with 2
        // gives {0x01, 0x02}, and any higher bytes are dropped.
        System.arraycopy(temp, 4 - bytes, result, 0, bytes);
        return result;
    }

    public static byte[] randomBytes(int len) {
        byte[] array = new byte[len];
        RANDOM.nextBytes(array);

        return array;
    }

    public static boolean getBit(byte b, int bitNumber){
        if (bitNumber<0 || bitNumber>7) throw new IllegalArgumentException("Number of bit should be between 0 and 7.");
        // Bit 0 is the least significant; for 0x04, bit 2 is true.
        return ((b >> bitNumber) & 0x1) == 0x1;
    }

    public static int getInt(byte b){
        // Masking turns the signed byte into 0..255, so (byte) 0xFF gives 255 rather than -1.
        return b & 0xFF;
    }
}
