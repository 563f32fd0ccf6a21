// Stand-in for the reader SDK's Common helpers: hex and text conversions and BER-TLV, done for
// real. A reader that encrypts gives each sensitive tag (57, 56, 5A, 9F6B, FFEE13, FFEE14) twice in
// its TLV data, the masked value first and the encrypted one second; processTLV sorts them so.
package com.zallatia.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Common {

    private static final List<String> SENSITIVE_TAGS = Arrays.asList("57", "56", "5A", "9F6B", "FFEE13", "FFEE14");

    /** Hex text to bytes; "DFEF1F020100" gives DF EF 1F 02 01 00. */
    public static byte[] getByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static int byteToUnsignedInt(byte b) {
        return b & 0xFF;
    }

    /** Upper-case hex; "" for null. */
    public static String bytesToHex(byte[] bytes) {
        return getHexStringFromBytes(bytes).toUpperCase();
    }

    /** Lower-case hex; "" for null. */
    public static String getHexStringFromBytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** The bytes as text; "" for null. */
    public static String byteToString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** The tags as tag, BER length and value, in upper-case hex, ordered by tag name. */
    public static String getTagString(Map<String, byte[]> tags) {
        StringBuilder tlv = new StringBuilder();
        for (Map.Entry<String, byte[]> tag : new TreeMap<>(tags).entrySet()) {
            tlv.append(tag.getKey().toUpperCase()).append(bytesToHex(berLength(tag.getValue().length)))
                    .append(bytesToHex(tag.getValue()));
        }
        return tlv.toString();
    }

    private static byte[] berLength(int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (length >= 256) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length >= 128) {
            out.write(0x81);
        }
        out.write(length);
        return out.toByteArray();
    }

    /** Where the BER tag name that starts at index start ends: 5A is one byte, DFEE25 three. */
    static int tagEnd(byte[] data, int start) {
        int i = start;
        if ((data[i++] & 0x1F) == 0x1F) {
            while (i < data.length && (data[i++] & 0x80) == 0x80) {
            }
        }
        return i;
    }

    /**
     * Parses BER-TLV data into the maps "tags", "masked" and "encrypted", each from tag name to
     * value. A constructed tag keeps its nested data as its value.
     */
    public static Map<String, Object> processTLV(byte[] data) {
        Map<String, byte[]> tags = new HashMap<>();
        Map<String, byte[]> masked = new HashMap<>();
        Map<String, byte[]> encrypted = new HashMap<>();
        int i = 0;
        while (data != null && i < data.length) {
            int start = i;
            i = tagEnd(data, i);
            String name = bytesToHex(Arrays.copyOfRange(data, start, i));
            if (i >= data.length) {
                break;
            }
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count && i < data.length; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            byte[] value = Arrays.copyOfRange(data, i, Math.min(i + length, data.length));
            i += length;
            if (SENSITIVE_TAGS.contains(name) && tags.containsKey(name)) {
                masked.put(name, tags.remove(name));
                encrypted.put(name, value);
            } else {
                tags.put(name, value);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("tags", tags);
        result.put("masked", masked);
        result.put("encrypted", encrypted);
        return result;
    }
}
