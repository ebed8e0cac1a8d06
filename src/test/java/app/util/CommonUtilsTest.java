/*
 * Checks CommonUtils' sized long, UUID, MP4 time and UTF-8 helpers on plain JVM values, with no
 * Android runtime involved. Each test stands alone and shares no state.
 */
package app.util;

import static org.junit.Assert.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;

/** The plain-Java helpers of CommonUtils (no Android class involved). */
public class CommonUtilsTest {

    @Test
    public void sizedLongsAreWrittenBigEndianAndReadBackUnsigned() {
        int[] sizes = {1, 2, 3, 4, 8};
        // The 8-byte value starts with 0x7E so it stays positive as a signed long.
        long[] values = {0xFE, 0xFEDC, 0xFEDCBA, 0xFEDCBA98L, 0x7EDCBA9876543210L};
        ByteBuffer buffer = ByteBuffer.allocate(18);
        for (int i = 0; i < sizes.length; i++) {   // bits above sizes 1 to 3 are dropped
            // For sizes 1 to 3, bits at 0xFF00000000 are ORed in; the multiply by 1 or 0 picks
            // whether to add them. They must not appear in the output.
            CommonUtils.writeLongOfSize(values[i] | 0xFF00000000L * (sizes[i] < 4 ? 1 : 0), buffer, sizes[i]);
        }
        // 1 + 2 + 3 + 4 + 8 = 18 bytes fills the buffer. BigInteger with signum 1 reads the array
        // unsigned, so the hex is the bytes in order, the five values big-endian back to back.
        assertEquals("fefedcfedcbafedcba987edcba9876543210", new java.math.BigInteger(1, buffer.array()).toString(16));
        buffer.rewind();
        for (int i = 0; i < sizes.length; i++) {
            // Reads are unsigned: 0xFE comes back as 254, not -2, and 0xFEDCBA98 as a positive
            // long.
            assertEquals(values[i], CommonUtils.readLongOfSize(buffer, sizes[i]));
        }
        int size = 5;   // any size but 1 to 4 and 8 takes the same default branch
        try {
            CommonUtils.writeLongOfSize(1, ByteBuffer.allocate(16), size);
            fail("write of size " + size);
        } catch (RuntimeException expected) {
            // Write and read fail with the same message.
            assertEquals("I don't know how to read " + size + " bytes", expected.getMessage());
        }
        try {
            CommonUtils.readLongOfSize(ByteBuffer.allocate(16), size);
            fail("read of size " + size);
        } catch (RuntimeException expected) {
            assertEquals("I don't know how to read " + size + " bytes", expected.getMessage());
        }
    }

    @Test
    public void uuidBytesGoBothWays() {
        UUID uuid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        byte[] bytes = new byte[17];
        for (int i = 0; i < 17; i++) {
            // Bytes run 0x00, 0x11 to 0xFF; the 17th is (byte) 0x110, which is 0x10.
            bytes[i] = (byte) (i * 0x11);
        }
        assertArrayEquals(Arrays.copyOf(bytes, 16), CommonUtils.uuidToBytes(uuid));
        assertEquals(uuid, CommonUtils.bytesToUuid(bytes));   // bytes past 16 are ignored
        try {
            // Fewer than 16 bytes throws BufferUnderflowException.
            CommonUtils.bytesToUuid(new byte[15]);
            fail();
        } catch (BufferUnderflowException expected) {
        }
    }

    @Test
    public void mp4TimeCountsSecondsFrom1904() {
        // MP4 time 2082844800 seconds is Unix time 0.
        assertEquals(new Date(0), CommonUtils.fromMp4Time(2082844800L));
        assertEquals(new Date(1704067200000L), CommonUtils.fromMp4Time(3786912000L)); // 2024-01-01 UTC
        // 1704067200999 ms truncates to 1704067200 s, plus 2082844800 gives 3786912000.
        assertEquals(3786912000L, CommonUtils.toMp4Time(new Date(1704067200999L)));  // milliseconds dropped
        // -2082844800000 ms is -2082844800 s, which maps to MP4 time 0.
        assertEquals(0L, CommonUtils.toMp4Time(new Date(-2082844800000L)));           // 1904-01-01 UTC
    }

    @Test
    public void utf8HelpersConvertAndCountBytes() {
        // 'a' takes 1 byte, U+00E9 takes 2 and U+20AC takes 3, for 6 in all.
        byte[] bytes = {'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC};
        assertArrayEquals(bytes, CommonUtils.toUtf8Bytes("a\u00e9\u20ac"));
        assertEquals("a\u00e9\u20ac", CommonUtils.fromUtf8Bytes(bytes));
        assertEquals(6, CommonUtils.utf8Length("a\u00e9\u20ac"));
        // null passes through as null, and its length counts as 0.
        assertEquals(Arrays.asList(null, null, 0), Arrays.asList(CommonUtils.toUtf8Bytes(null),
                CommonUtils.fromUtf8Bytes(null), CommonUtils.utf8Length(null)));
    }
}
