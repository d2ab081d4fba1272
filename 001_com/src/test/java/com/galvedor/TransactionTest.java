/*
 * Round-trips values through SendTransaction and ReadTransaction. Each test writes values into one
 * or more SendTransactions, wraps them with message() into an outer buffer of length-prefixed
 * nested transactions, and reads them back in the same order. The tests check the encoding of each
 * kind of value, and that reads on a nested transaction stop at its own end.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TransactionTest {

    /** A message of the transactions, each as nested transaction: its length, then its bytes. */
    private static ReadTransaction message(SendTransaction... transactions) {
        SendTransaction outer = new SendTransaction();
        for (SendTransaction t: transactions) {
            byte[] bytes = t.toByteArray();
            outer.appendUnsigned(bytes.length);
            outer.append(bytes);
        }
        byte[] bytes = outer.toByteArray();
        return new ReadTransaction(bytes, 0, bytes.length);
    }

    @Test
    void readsBackWhatWasWrittenInNestedTransactions() {
        SendTransaction first = new SendTransaction();
        first.appendByte(255);
        first.appendLong(-2);
        // 300 is 0b1_0010_1100, so it takes two bytes, 0xAC then 0x02, which tests the
        // continuation bit.
        first.appendUnsigned(300);
        first.appendUnsigned(Integer.MAX_VALUE);
        // ü is 2 UTF-8 bytes and € is 3, so the length written is 6; null writes 0 and the empty
        // string writes 1, which is how the reads tell them apart.
        first.appendString("ü€");
        first.appendString(null);
        first.appendString("");
        first.append(new byte[] { 1, 2 });
        SendTransaction second = new SendTransaction();
        // 200 bytes give a length of 201, which is past 127, so the length itself spans two bytes.
        second.appendString("x".repeat(200));
        ReadTransaction message = message(first, second);
        int total = message.getTotalReadSize();

        ReadTransaction t = message.readTransaction();
        assertEquals(255, t.readByte());
        assertEquals(-2, t.readLong());
        assertEquals(300, t.readUnsigned());
        assertEquals(Integer.MAX_VALUE, t.readUnsigned());
        assertEquals("ü€", t.readString());
        assertNull(t.readString());
        assertEquals("", t.readString());
        assertEquals(2, t.getRemainingReadSize());
        assertArrayEquals(new byte[] { 1, 2 }, t.readBytes(2));
        assertEquals(0, t.getRemainingReadSize());

        t = message.readTransaction();
        assertEquals("x".repeat(200), t.readString());
        assertNull(message.readTransaction());
        assertEquals(total, message.getTotalReadSize());
    }

    @Test
    void refusesToReadPastTheEndOfANestedTransaction() {
        SendTransaction first = new SendTransaction();
        first.appendByte(1);
        SendTransaction second = new SendTransaction();
        second.appendLong(7);
        ReadTransaction message = message(first, second);
        ReadTransaction t = message.readTransaction();
        assertEquals(1, t.readByte());
        assertThrows(IndexOutOfBoundsException.class, t::readByte, "the next transaction is not this one's");
        assertEquals(7, message.readTransaction().readLong());
    }
}
