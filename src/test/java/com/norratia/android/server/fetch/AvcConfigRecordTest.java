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

    @Test
    public void baselineRecordIsWrittenBackByteForByte() {
        AvcConfigRecord record = new AvcConfigRecord(ByteBuffer.wrap(BASELINE));
        assertEquals(BASELINE.length, record.getSize());
        ByteBuffer out = ByteBuffer.allocate((int) record.getSize());
        record.writeTo(out);
        assertArrayEquals(BASELINE, out.array());
        assertEquals(Arrays.asList("68CE3C80"), record.getPictureParameterSetStrings());
    }
}
