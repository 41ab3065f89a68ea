/*
 * Converts between byte arrays and hex strings, two digits per byte.
 */
package com.evvarex.util;

public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String hexStringFromBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Upper nibble first, then lower, in uppercase: byte -1 (0xFF) gives "FF".
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Two hex digits a byte, either case.
     */
    public static byte[] bytesFromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Pairs are read from the start, so the last digit of an odd-length string is ignored;
            // "ff" parses to 255, which casts to byte -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
