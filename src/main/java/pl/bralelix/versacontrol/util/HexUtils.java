/*
 * Converts between upper-case hex strings and bytes, ints, binary strings, dotted IPv4 addresses
 * and text. Parsing methods first call validateOrThrow, which accepts only non-empty strings of
 * hex digits with even length, so each input splits into whole bytes. Bytes are indexed from the
 * left, two characters each, and multi-byte values are big-endian.
 */
package pl.bralelix.versacontrol.util;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

public class HexUtils {

    private final static Pattern hexPattern = Pattern.compile("^[0-9a-fA-F]+$");

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String fromByteArray(byte[] bytes){
        return fromByteArray(bytes, 0, bytes.length);
    }

    public static String fromByteArray(byte[] bytes, int offset, int length){
        char[] hexChars = new char[length * 2];
        int i = 0;
        for (int j = offset; j < offset + length; j++) {
            int v = bytes[j] & 0xFF;
            // High nibble first, then low, so 0xA5 becomes "A5"; the mask stops negative bytes
            // from indexing outside the table.
            hexChars[i++] = hexArray[v >>> 4];
            hexChars[i++] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String fromByte(byte b){
        // Masking keeps negative bytes to two digits: (byte) -1 gives "FF".
        return fromInt(b & 0xFF, 1);
    }

    public static String fromInt(int i){
        String result = Integer.toHexString(i);
        // Pads to whole bytes: 10 gives "a", then "0A"; a negative int gives eight digits, for
        // example -10 gives "FFFFFFF6".
        if (result.length()%2 == 1) result = "0" + result;
        return result.toUpperCase(Locale.getDefault());
    }

    public static String fromInt(int i, int bytes){
        // makeExactLength only pads on the left and never truncates, so fromInt(0x1234, 1) stays
        // "1234".
        return makeExactLength(fromInt(i), '0', bytes*2);
    }

    public static String fromBinary(String binary){
        if (!Pattern.matches("^(0|1)+$", binary)){
            throw new IllegalArgumentException("Binary string can contain only '1' and '0'.");
        }

        while (binary.length()%8 != 0) binary = "0" + binary;

        String result = "";

        // convert in 24-bit chunks, keeping leading zero bytes of each chunk
        for (int i=0; i < Math.ceil((double)binary.length()/24); i++){
            int end = Math.min((i+1)*24, binary.length());
            // A 24-bit chunk always fits a positive int for parseInt, and formatting it at its own
            // byte count keeps its leading zero bytes; for example, "100000001" is padded to 16
            // bits and becomes fromInt(257, 2), which is "0101".
            result += fromInt(Integer.parseInt(binary.substring(i*24, end), 2), (end - i*24) / 8);
        }
        // Left-pads with "00" until there are two characters per 8 input bits.
        while (Math.ceil((double)binary.length()/8) *  2 > result.length()){
            result = "00" + result;
        }
        return result;
    }

    public static String fromIp(String ip){
        String[] split = ip.split("\\.");
        if (split.length != 4) throw new IllegalArgumentException("Invalid IP address.");

        String result = "";
        for (String x: split){
            result += fromInt(Integer.parseInt(x));
        }
        return result;
    }

    public static byte[] toByteArray(String hex){
        validateOrThrow(hex);
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit yields 0..15 for each character; "A5" gives (10 << 4) + 5 = 165,
            // stored as byte -91.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static String toAscii(String hex){
        validateOrThrow(hex);
        return toAscii(hex, Charset.defaultCharset());
    }

    public static String toAscii(String hex, Charset charset){
        validateOrThrow(hex);
        return ByteUtils.toAscii(toByteArray(hex), charset);
    }

    public static int toInt(String hex){
        validateOrThrow(hex);

        // parseInt is signed, so values above 7FFFFFFF, such as "FFFFFFFF", throw
        // NumberFormatException.
        return Integer.parseInt(hex, 16);
    }

    public static String toIp(String hex){
        validateOrThrow(hex);
        String result = "";

        if (hex.length() != 8) throw new IllegalArgumentException("Invalid hex IP length (hex should be 4-bytes / 8 characters long).");

        while (hex.length() > 0){
            result += "." + HexUtils.toInt(hex.substring(0, 2));
            hex = hex.substring(2);
        }
        return result.substring(1);
    }

    public static String getByte(String hex, int b){
        validateOrThrow(hex);

        // Byte b spans characters 2b and 2b+1; an index past the end makes substring throw.
        String result = hex.substring(b * 2, b * 2 + 2);
        if (result.length() != 2) throw new IndexOutOfBoundsException("Hex string doeas not conaint byte at "+b+" position.");

        return result;
    }

    public static int getByteAsInt(String hex, int b){
        return toInt(getByte(hex, b));
    }

    public static boolean getBit(String hex, int b, int bitNumber){
        if (bitNumber<0 || bitNumber>7) throw new IllegalArgumentException("Number of bit should be between 0 and 7, was " + bitNumber);
        // The byte is written as 8 binary characters with bit 0 rightmost: for "04", bit 2 reads
        // "00000100" at index 5, which is '1'.
        return String.format("%8s", Integer.toBinaryString(HexUtils.toByteArray(getByte(hex, b))[0] & 0xFF)).replace(' ', '0').charAt(7-bitNumber) == '1';
    }

    public static String randomBytes(int len) {
        // len random bytes come back as 2*len hex characters.
        return fromByteArray(ByteUtils.randomBytes(len));
    }

    public static boolean isInvalid(String hex){
        // Invalid when empty, when any character is not a hex digit, or when the length is odd.
        return !hexPattern.matcher(hex).matches() || hex.length()%2!=0;
    }

    public static void validateOrThrow(String hex){
        if (isInvalid(hex)) throw new IllegalArgumentException("Given value is not valid hex string");
    }

    private static String makeExactLength(String s, char c, int length){
        final StringBuilder sb = new StringBuilder();
        // Adds fill characters only while s is shorter than length.
        for (int i = length - s.length(); i > 0; i--){
            sb.append(c);
        }
        sb.append(s);
        return sb.toString();
    }
}
