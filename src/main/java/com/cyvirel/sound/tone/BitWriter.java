/*
 * Encodes bytes as runs of the one-bit and zero-bit sound clips from SbitSoundLoader in a
 * ShortBuffer. writePacket masks and checksums a command, writeFrame emits the frame's bytes in
 * order, and writeByte emits each byte as a zero start bit, eight data bits lowest first and a one
 * stop bit, so every byte takes ten clips.
 */
package com.cyvirel.sound.tone;

import java.io.IOException;
import java.nio.ShortBuffer;

public class BitWriter extends SbitSoundLoader {
    public static byte writeByte(ShortBuffer output, byte checksum, byte value) throws IOException {
        final byte empty = 0;
        appendBitZero(output);
        for (int i = 0; i < 8; i++) {
            byte bit = (byte) (value & 1);
            if (bit != empty) {
                appendBitOne(output);
            } else {
                appendBitZero(output);
            }
            // The mask clears the sign-extended top bit, so 0x80 shifts to 0x40 rather than 0xC0.
            value = (byte) ((value >> 1) & 0x7f);
        }
        appendBitOne(output);
        return empty;
    }

    public static void writeFrame(ShortBuffer output, byte length, byte protect, byte type, byte command, byte checksum, byte... payload) throws IOException {
        byte inverseSum = 1;
        inverseSum = writeByte(output, inverseSum, length);
        inverseSum = writeByte(output, inverseSum, protect);
        inverseSum = writeByte(output, inverseSum, type);
        inverseSum = writeByte(output, inverseSum, command);
        for (byte p : payload) {
            inverseSum = writeByte(output, inverseSum, p);
        }

        writeByte(output, inverseSum, checksum);
    }

    public static void writePacket(ShortBuffer output, byte type, byte command, byte... payload) throws IOException {
        final byte headerLength = 3;
        byte length = (byte) (headerLength + 2 + payload.length);
        // protect is 0 to 254, and it XORs type, command and the caller's payload array in place.
        byte protect = (byte) (Math.random() * 255);
        type = (byte) (type ^ protect);
        command = (byte) (command ^ protect);
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (payload[i] ^ protect);
        }
        // Example with an empty payload: length 5, protect 0x10, type 0x01 becomes 0x11 and
        // command 0x02 becomes 0x12, so the sum is 56. The checksum is -56, byte 0xC8, and 56 +
        // 200 = 256, which is 0 mod 256.
        int sum = (byte) (length + protect + type + command);
        for (byte p : payload) {
            sum += p;
        }
        byte inverse = (byte) (0 - sum);
        writeFrame(output, length, protect, type, command, inverse, payload);
    }
}
