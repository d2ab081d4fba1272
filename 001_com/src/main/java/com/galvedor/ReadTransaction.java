package com.galvedor;

import java.nio.charset.StandardCharsets;

/**
 * A received transaction, read in the encoding of {@link SendTransaction}. A message holds nested
 * transactions, each its length as unsigned number followed by its bytes.
 */
public class ReadTransaction {

    private final byte[] data;
    private final int start;
    private final int end;
    private int position;

    /**
     * Reads only data[offset, offset + length), sharing the array with the caller.
     */
    public ReadTransaction(byte[] data, int offset, int length) {
        this.data = data;
        this.start = this.position = offset;
        this.end = offset + length;
    }

    /** The next nested transaction, or null at the end. */
    public ReadTransaction readTransaction() {
        // Null only exactly at the end. A cut-off length prefix throws IndexOutOfBoundsException
        // instead.
        if (position >= end) return null;
        int length = readUnsigned();
        // The nested reader shares the array. This reader moves past all its bytes, however much
        // of it is read.
        return new ReadTransaction(data, need(length), length);
    }

    public int readByte() {
        return data[need(1)] & 0xFF;
    }

    public int readLong() {
        int p = need(4);
        return ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16) | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
    }

    public int readUnsigned() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // Java bytes are signed, so a set high bit makes b negative and b >= 0 marks the last
            // byte. 0xAC 0x02 gives 44 + (2 << 7) = 300.
            int b = data[need(1)];
            value |= (b & 0x7F) << shift;
            if (b >= 0) return value;
        }
    }

    public String readString() {
        int length = readUnsigned();
        // 0 stands for null; otherwise the byte count is length - 1, so "" is written as 1.
        if (length == 0) return null;
        return new String(data, need(length - 1), length - 1, StandardCharsets.UTF_8);
    }

    public byte[] readBytes(int length) {
        int p = need(length);
        return java.util.Arrays.copyOfRange(data, p, p + length);
    }

    public int getRemainingReadSize() {
        return end - position;
    }

    public int getTotalReadSize() {
        return end - start;
    }

    /**
     * Checks that the bytes are there and moves past them.
     * @return the position of the bytes
     */
    private int need(int length) {
        // A negative length, e.g. from a corrupt unsigned number, is refused like one that runs
        // past the end.
        if (length < 0 || length > end - position)
            throw new IndexOutOfBoundsException("Transaction has " + (end - position) + " bytes left, " + length + " needed");
        int p = position;
        position += length;
        return p;
    }
}
