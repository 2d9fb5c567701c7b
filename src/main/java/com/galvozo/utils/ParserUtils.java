package com.galvozo.utils;

public class ParserUtils {

    /** Bit pos (0 = lowest) of b, as 0 or 1. */
    public static int getBitValue(byte b, int pos) {
        return (b >> pos) & 1;
    }

    /** "A1B2" gives {0xA1, 0xB2}; two hex digits a byte. */
    public static byte[] toByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Two upper-case digits a byte, {0xA1, 0xB2} giving "A1B2", or "A1 B2" with spaces. */
    public static String bytesToHex(byte[] bytes, boolean withSpace) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (withSpace && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
