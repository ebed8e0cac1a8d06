/*
 * Parses AVC decoder configuration records from byte buffers and checks them in both directions.
 * Reading must report the length-size field and the parameter sets as hex text. Writing must
 * reproduce the input byte for byte in exactly getSize bytes. The high-profile trailing block is
 * read when the record carries it, and is left out of both the size and the output when the record
 * ends first.
 */
package com.norratia.android.server.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class AvcConfigRecordTest {
    /** A baseline avcC record: version 1, profile 66, one 10-byte SPS and one 4-byte PPS. */
    private static final byte[] BASELINE = {
            1, 66, (byte) 0xC0, 30, (byte) 0xFF, (byte) 0xE1,
            0, 10, 0x67, 66, (byte) 0xC0, 30, (byte) 0xDA, 2, (byte) 0x80, (byte) 0xBF, (byte) 0xE5, (byte) 0xC0,
            1, 0, 4, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };

    /**
     * A High 4:2:2 record (profile 122), length size 2 (0xFD), two SPS and one PPS, then the
     * high-profile block: chroma format 2, luma and chroma bit depth 10, one 3-byte SPS extension.
     */
    private static final byte[] HIGH = {
            1, 122, 0, 40, (byte) 0xFD, (byte) 0xE2,
            0, 4, 0x67, 122, 0, 40,
            0, 2, 0x67, 0x01,
            1, 0, 3, 0x68, (byte) 0xEB, (byte) 0xE3,
            (byte) 0xFE, (byte) 0xFA, (byte) 0xFA, 1, 0, 3, 0x6D, 0x10, 0x20 };

    /**
     * The buffer is allocated to exactly getSize bytes, so writing past it raises
     * BufferOverflowException and writing short fails the remaining check. The backing array is
     * returned whole for comparison with the input.
     */
    private static byte[] writeBack(AvcConfigRecord record) {
        ByteBuffer out = ByteBuffer.allocate((int) record.getSize());
        record.writeTo(out);
        assertEquals("writeTo fills exactly getSize bytes", 0, out.remaining());
        return out.array();
    }

    @Test
    public void baselineRecordIsWrittenBackByteForByte() {
        AvcConfigRecord record = new AvcConfigRecord(ByteBuffer.wrap(BASELINE));
        assertEquals(BASELINE.length, record.getSize());
        assertArrayEquals(BASELINE, writeBack(record));
        assertEquals(3, record.lengthSizeMinusOne);
        assertEquals(Arrays.asList("6742C01EDA0280BFE5C0"), record.getSequenceParameterSetStrings());
        assertEquals(Arrays.asList("68CE3C80"), record.getPictureParameterSetStrings());
    }

    @Test
    public void highProfileBlockIsReadAndWrittenBack() {
        ByteBuffer in = ByteBuffer.wrap(HIGH);
        // The constructor reads from the caller's buffer and advances it, and the next assertion
        // relies on that.
        AvcConfigRecord record = new AvcConfigRecord(in);
        // Nothing left over shows that the optional block was consumed as well as the parameter
        // sets.
        assertEquals("the whole record is consumed", 0, in.remaining());
        assertEquals(1, record.lengthSizeMinusOne);
        assertEquals(Arrays.asList("677A0028", "6701"), record.getSequenceParameterSetStrings());
        assertEquals(Arrays.asList("68EBE3"), record.getPictureParameterSetStrings());
        // The size includes the trailing block, since it equals the full input length.
        assertEquals(HIGH.length, record.getSize());
        assertArrayEquals(HIGH, writeBack(record));
    }

    @Test
    public void highProfileWithoutItsBlockIsWrittenWithoutOne() {
        // The same record cut right after its PPS: fewer than 4 bytes remain, so the block is absent.
        byte[] cut = Arrays.copyOf(HIGH, 22);
        // getSize equalling the shortened length shows that a block which was never read adds
        // nothing to the size or to the written bytes.
        AvcConfigRecord record = new AvcConfigRecord(ByteBuffer.wrap(cut));
        assertEquals(cut.length, record.getSize());
        assertArrayEquals(cut, writeBack(record));
    }
}
