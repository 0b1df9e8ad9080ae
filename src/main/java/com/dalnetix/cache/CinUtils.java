package com.dalnetix.cache;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Contains various utility methods.
 */
public class CinUtils {
    /**
     * Generate a random UUID
     *
     * @return 16 bytes, least significant bits first
     */
    public static byte[] randomUuidBytes() {
        UUID uuid = UUID.randomUUID();

        ByteBuffer buffer = ByteBuffer.allocate(16);
        // Least significant half first: bytes 0-7 come from getLeastSignificantBits, bytes 8-15
        // from getMostSignificantBits.
        buffer.putLong(uuid.getLeastSignificantBits());
        buffer.putLong(uuid.getMostSignificantBits());

        ((Buffer) buffer).flip();

        // Returns the whole 16-byte backing array; flip does not shorten it.
        byte[] idByte = buffer.array();

        return idByte;
    }

    /**
     * Generate UUID, converted to hex string
     *
     * @return Hex String
     */
    public static String randomUuidHex() {
        byte[] idByte = randomUuidBytes();
        return toHex(idByte);
    }

    /**
     * Turns a byte array into a string of hexadecimal char values representing each byte
     *
     * @param bytes Byte array to convert
     * @return Hex string
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            // Two uppercase digits per byte, with negative bytes shown unsigned: -1 gives "FF" and
            // 10 gives "0A", so 16 bytes give 32 chars.
            builder.append(String.format("%02X", b));
        }

        return builder.toString();
    }

    /**
     * Turns a hexadecimal string back into a byte array
     *
     * @param s Hex string
     * @return Byte array
     */
    public static byte[] fromHex(String s) {
        s = s.toLowerCase();

        // An odd-length string drops its last char: "ab1" gives one byte, 0xAB.
        byte databytes[] = new byte[s.length() / 2];

        for (int i = 0, j = 0; j < databytes.length; j++) {
            // High digit shifted four bits, then OR'd with the low digit: "3f" gives 0x3F.
            databytes[j] = (byte) (((Character.digit((char) s.charAt(i), 16) & 0xFF) << 4) | ((Character.digit((char) s.charAt(i + 1), 16) & 0xFF)));
            i += 2;
        }

        return databytes;
    }

    /**
     * Parse a BodyMessage
     *
     * @param msg BodyMessage to parse
     * @return Decoded CinMessage
     */
    public static CinMessage decodeMessage(BodyMessage msg) {
        // Parses the body's raw bytes as a complete message.
        return CinMessageParser.parse(msg.getValue());
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.equals("");
    }

}
