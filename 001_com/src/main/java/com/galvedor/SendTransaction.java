package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A transaction to send, written in the binary encoding that {@link ReadTransaction} reads: a byte
 * is one byte, a "long" four bytes big-endian, an unsigned number seven bits a byte with the high
 * bit set on all but the last, a string its UTF-8 length plus one as unsigned number followed by
 * the bytes (0 for null), raw bytes as they are.
 */
public class SendTransaction {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void appendByte(int value) {
        // Only the low 8 bits are written, so 255 and -1 both give 0xFF.
        out.write(value);
    }

    public void appendLong(int value) {
        // Each write keeps the low 8 bits, so no masking is needed. -2 gives FF FF FF FE.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public void appendUnsigned(int value) {
        // The unsigned shift makes a negative value end after five bytes instead of looping. 300
        // gives 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public void appendString(String value) {
        if (value == null) {
            appendUnsigned(0);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The +1 keeps null (0) and "" (1) apart.
        appendUnsigned(bytes.length + 1);
        out.writeBytes(bytes);
    }

    public void append(byte[] bytes) {
        out.writeBytes(bytes);
    }

    /** The encoded transaction. */
    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
