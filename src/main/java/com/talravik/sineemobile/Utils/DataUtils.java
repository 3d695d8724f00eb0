package com.talravik.sineemobile.Utils;

/**
 * Conversions between hex text, decimal text, bytes and numbers used when building and reading
 * frames. Hex text is upper case, two characters per byte, no separators.
 */
public class DataUtils {

    /** One or two hex digits, either case, to a byte: "AA" gives -86. */
    public static byte hexToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }

    /** Hex text, two characters per byte, to bytes. "AA550000002DD4" gives 7 bytes. */
    public static byte[] hexToByteArray(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = hexToByte(hex.substring(2 * i, 2 * i + 2));
        }
        return b;
    }

    /** Bytes to upper-case hex text, two characters per byte. */
    public static String bytesToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte value : b) {
            sb.append(String.format("%02X", value & 0xFF));
        }
        return sb.toString();
    }

    /** Unsigned 16-bit value, high byte first: 0x72, 0x00 gives 0x7200. */
    public static int twoByteToInt(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /** Signed 16-bit value, high byte first. */
    public static short twoByteToShort(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    /** 0..255 to two upper-case hex digits: 10 gives "0A". */
    public static String intTohex(int v) {
        return String.format("%02X", v & 0xFF);
    }

    /**
     * Decimal text to hex text, at least two digits: "5" gives "05", "1234" gives "4D2".
     * Throws NumberFormatException when the text is not decimal.
     */
    public static String decToHex(String dec) {
        String hex = Integer.toHexString(Integer.parseInt(dec.trim())).toUpperCase();
        return hex.length() < 2 ? "0" + hex : hex;
    }

    /** Hex text to decimal text without padding: "0A" gives "10". */
    public static String hexToDec(String hex) {
        return String.valueOf(Integer.parseInt(hex, 16));
    }

    /** 16-bit value to four upper-case hex digits, two's complement: -1 gives "FFFF". */
    public static String shortToHex(short v) {
        return String.format("%04X", v & 0xFFFF);
    }

    /** Decimal text (may be negative) to four hex digits; "0000" when it is not a number. */
    public static String shortToHex(String dec) {
        try {
            return shortToHex((short) Integer.parseInt(dec.trim()));
        } catch (RuntimeException e) {
            return "0000";
        }
    }

    /** Left-pads hex text with '0' to four characters; null when null or longer than four. */
    public static String hexToHex_4B(String hex) {
        if (hex == null || hex.length() > 4) {
            return null;
        }
        return "0000".substring(hex.length()) + hex;
    }

    /** Sets (set true) or clears bit number bit of value. */
    public static int changeBit(int value, int bit, boolean set) {
        return set ? value | (1 << bit) : value & ~(1 << bit);
    }

    /** Decimal digit of a group parameter at position pos, 0 being the lowest. */
    public static int getGroupNumbleData(int value, int pos) {
        return (value / pow10(pos)) % 10;
    }

    /** Replaces the decimal digit at position pos of value with digit. */
    public static int changeGroupNumble(int value, int pos, int digit) {
        return value + (digit - getGroupNumbleData(value, pos)) * pow10(pos);
    }

    /** One unsigned short per byte, same indices: (byte) 192 gives 192. */
    public static short[] bytesToshorts(byte[] b) {
        short[] s = new short[b.length];
        for (int i = 0; i < b.length; i++) {
            s[i] = (short) (b[i] & 0xFF);
        }
        return s;
    }

    private static int pow10(int n) {
        int p = 1;
        for (int i = 0; i < n; i++) {
            p *= 10;
        }
        return p;
    }
}
