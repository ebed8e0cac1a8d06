/*
 * Checks that BitReader takes fields of any width most significant bit first and across byte
 * boundaries. It also checks that the wrapped buffer moves past a byte as soon as any bit of it is
 * read, and that remaining bits are counted from the buffer's position when the reader was
 * created.
 */
package com.norratia.android.server.fetch;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class BitReaderTest {

    @Test
    public void readsFieldsInsideAndAcrossBytesMostSignificantFirst() {
        // 10110100 01011010 11110000 00001111
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {(byte) 0xB4, 0x5A, (byte) 0xF0, 0x0F});
        BitReader reader = new BitReader(buffer);  // (AvcConfigRecordTest reads from later start positions)
        assertEquals(32, reader.bitsRemaining());
        assertEquals(2, reader.readBits(2));            // 10
        assertEquals(6, reader.readBits(3));            // 110
        assertEquals(1, buffer.position());             // a partly read byte counts as consumed
        assertEquals(0x11, reader.readBits(5));         // 100 + 01, across the first boundary
        assertEquals(0x1AF00, reader.readBits(18));     // 011010 11110000 0000, over three bytes
        assertEquals(4, buffer.position());
        // 2 + 3 + 5 + 18 = 28 of the 32 bits have been read, leaving 4.
        assertEquals(4, reader.bitsRemaining());
        assertEquals(0xF, reader.readBits(4));
        buffer.position(1);
        // After position(1), 3 bytes remain, so the new reader reports 3 × 8 = 24 bits.
        assertEquals(24, new BitReader(buffer).bitsRemaining());  // counted from the start position
    }
}
