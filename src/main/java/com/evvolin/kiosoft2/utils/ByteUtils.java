package com.evvolin.kiosoft2.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Hex and byte-array helpers for the machine protocol.
 */
public class ByteUtils {

    /** "0A1B" -> {0x0A, 0x1B}; whitespace is skipped, an odd length gets a leading 0, null or "" gives an empty array. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        hex = hex.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /** Upper-case hex, two characters a byte; "" for null. */
    public static String byteArrayToHexString(byte[] bytes) {
        return byteArrayToHexString(bytes, "%02X");
    }

    /** Each byte through String.format(format, byte &amp; 0xFF), e.g. "%02X " for logs. */
    public static String byteArrayToHexString(byte[] bytes, String format) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                builder.append(String.format(format, b & 0xFF));
            }
        }
        return builder.toString();
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /** VI reply flag 04: the machine offers the single top-off sheet. */
    public static boolean getSupportNewTopOff(byte[] vi) {
        return vi.length >= 11 && (vi[10] & 0x04) != 0;
    }

    /** VI reply flag 02: a vending machine. */
    public static boolean getSupportVendingMachine(byte[] vi) {
        return vi.length >= 11 && (vi[10] & 0x02) != 0;
    }

    /** VI reply flag 01: native balance (GA, GT and ST). */
    public static boolean getSupportNativeBalance(byte[] vi) {
        return vi.length >= 11 && (vi[10] & 0x01) != 0;
    }

    /** True when the two bytes are the ASCII command, e.g. "CS". */
    public static boolean isCommand(byte[] bytes, String command) {
        return command.equals(new String(bytes, StandardCharsets.US_ASCII));
    }

    /** Bytes from (inclusive) to (exclusive), cut to the array; empty when nothing is left. */
    public static byte[] subByteArray(byte[] bytes, int from, int to) {
        from = Math.max(0, from);
        to = Math.min(bytes.length, to);
        return to > from ? Arrays.copyOfRange(bytes, from, to) : new byte[0];
    }

    public static byte[] joinByteArray(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] joined = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, joined, offset, array.length);
            offset += array.length;
        }
        return joined;
    }
}
