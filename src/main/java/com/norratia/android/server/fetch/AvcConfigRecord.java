/*
 * Parses, rebuilds and sizes a byte record of codec configuration. The record holds four header
 * bytes, bit-packed length and count fields, and length-prefixed sequence and picture parameter
 * sets. For profiles 100, 110, 122 and 144 it also holds an extra block of chroma and bit-depth
 * fields followed by more sequence sets. The ByteBuffer constructor fills the fields using byte
 * reads and BitReader, and writeTo emits them in the same order, so getSize must count exactly the
 * bytes writeTo writes. The class also holds two static calls that send a request, decode a 200
 * response body with Gson and return null otherwise.
 */
package com.norratia.android.server.fetch;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.request.AuthTokenRequest;
import com.norratia.android.server.request.FeedGetRequest;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class AvcConfigRecord {
    private int configurationVersion;
    private int profileIndication;
    private int profileCompatibility;
    private int levelIndication;
    /**
     * On the wire this takes two bits, so values range from 0 to 3; it is the only field that
     * other code can read or set directly.
     */
    public int lengthSizeMinusOne;
    private int reservedHeaderBits;
    private int reservedLengthBits;
    private int reservedChromaBits;
    private int reservedLumaBits;
    private int reservedBitDepthBits;
    /**
     * Each entry is one raw parameter set without its 16-bit length prefix; writeTo rebuilds that
     * prefix from the array length.
     */
    private List<byte[]> sequenceParameterSets;
    private List<byte[]> pictureParameterSets;
    /**
     * Together with profileIndication, this decides whether the extended block is read, written
     * and counted; the ByteBuffer constructor clears it when fewer than four bytes follow the
     * picture sets.
     */
    private boolean hasHighProfileFields;
    private int chromaFormat;
    private int bitDepthLumaMinus8;
    private int bitDepthChromaMinus8;
    private List<byte[]> extraSequenceParameterSets;

    /**
     * Starts with empty set lists, chroma format 1, zero bit-depth offsets and the extended block
     * enabled, so a record built this way with one of the four high profiles writes that block
     * with these defaults.
     */
    public AvcConfigRecord() {
        this.sequenceParameterSets = new ArrayList<>();
        this.pictureParameterSets = new ArrayList<>();
        this.hasHighProfileFields = true;
        this.chromaFormat = 1;
        this.bitDepthLumaMinus8 = 0;
        this.bitDepthChromaMinus8 = 0;
        this.extraSequenceParameterSets = new ArrayList<>();
        // The reserved header, length, luma and bit-depth fields start with every bit of their
        // width set (6, 3, 5 and 5 bits).
        this.reservedHeaderBits = 0x3F;
        this.reservedLengthBits = 0x7;
        this.reservedChromaBits = 0x1F;
        this.reservedLumaBits = 0x1F;
        this.reservedBitDepthBits = 0x1F;
    }

    /**
     * Sends a server request to fetch the video feed.
     * @param feedId id of the feed
     * @return feed of videos
     */
    public static GenericResponseModel<VideoFeedModel> fetchVideoFeed(String feedId, String page) {
        // Blocks until the response arrives; any status other than 200, and any exception from
        // sending, reading or parsing, yields null, so callers cannot tell those cases apart.
        final FeedGetRequest request = new FeedGetRequest(feedId, page);
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        GenericResponseModel<VideoFeedModel> result;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            final int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                // The anonymous TypeToken subclass keeps the VideoFeedModel argument that erasure
                // would drop, so Gson builds the nested model instead of plain maps.
                Type collectionType = new com.google.gson.reflect.TypeToken<GenericResponseModel<VideoFeedModel>>(){}.getType();
                result = new com.google.gson.Gson().fromJson(text, collectionType);
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a server request to validate an auth token.
     * @return the server's answer to the token.
     */
    public static GenericResponseModel<?> validateAuthToken(String auth_token) {
        // Follows the same flow as fetchVideoFeed: null for a non-200 status or any exception,
        // with the trace printed.
        final AuthTokenRequest request = new AuthTokenRequest(auth_token);
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        GenericResponseModel<?> result;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            final int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                // Gson treats the wildcard payload as Object, so any payload is decoded into plain
                // maps, lists and primitives.
                Type collectionType = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();
                result = new com.google.gson.Gson().fromJson(text, collectionType);
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Reads from the buffer's current position and leaves the position after the last field read;
     * this() runs first so the lists exist and defaults stand for any field that is not read.
     */
    public AvcConfigRecord(final ByteBuffer byteBuffer) {
        this();
        // Four single bytes, each read as unsigned 0 to 255.
        this.configurationVersion = com.coremedia.iso.IsoTypeReader.readUInt8(byteBuffer);
        this.profileIndication = com.coremedia.iso.IsoTypeReader.readUInt8(byteBuffer);
        this.profileCompatibility = com.coremedia.iso.IsoTypeReader.readUInt8(byteBuffer);
        this.levelIndication = com.coremedia.iso.IsoTypeReader.readUInt8(byteBuffer);
        // A fresh BitReader anchors at the current position; after the 6+2 and 3+5 bit groups it
        // has moved the buffer two bytes on, so the 16-bit length reads below start on a byte
        // edge.
        BitReader bitReader = new BitReader(byteBuffer);
        this.reservedHeaderBits = bitReader.readBits(6);
        this.lengthSizeMinusOne = bitReader.readBits(2);
        this.reservedLengthBits = bitReader.readBits(3);
        // Five bits, so there are 0 to 31 sequence sets.
        final int spsCount = bitReader.readBits(5);
        for (int i = 0; i < spsCount; ++i) {
            // Each set is a 16-bit unsigned length followed by that many bytes; a length larger
            // than what remains makes get throw BufferUnderflowException.
            final byte[] sps = new byte[com.coremedia.iso.IsoTypeReader.readUInt16(byteBuffer)];
            byteBuffer.get(sps);
            this.sequenceParameterSets.add(sps);
        }
        // The picture set count is a full byte (0 to 255), unlike the 5-bit sequence count.
        for (long ppsCount = com.coremedia.iso.IsoTypeReader.readUInt8(byteBuffer), index = 0L; index < ppsCount; ++index) {
            final byte[] pps = new byte[com.coremedia.iso.IsoTypeReader.readUInt16(byteBuffer)];
            byteBuffer.get(pps);
            this.pictureParameterSets.add(pps);
        }
        // The extended block needs three packed bytes plus a count byte. With fewer left it is
        // treated as absent even for a high profile, and writeTo and getSize then skip it too, so
        // the record writes back the same bytes it read.
        if (byteBuffer.remaining() < 4) {
            this.hasHighProfileFields = false;
        }
        // High, High 10, High 4:2:2 and High 4:4:4 profiles carry an extended block
        if (this.hasHighProfileFields && (this.profileIndication == 100 || this.profileIndication == 110 || this.profileIndication == 122 || this.profileIndication == 144)) {
            // A new reader anchored after the picture sets reads three 8-bit groups (6+2, 5+3,
            // 5+3), which advance the buffer three bytes before the count byte is read.
            final BitReader highProfileReader = new BitReader(byteBuffer);
            this.reservedChromaBits = highProfileReader.readBits(6);
            this.chromaFormat = highProfileReader.readBits(2);
            this.reservedLumaBits = highProfileReader.readBits(5);
            this.bitDepthLumaMinus8 = highProfileReader.readBits(3);
            this.reservedBitDepthBits = highProfileReader.readBits(5);
            this.bitDepthChromaMinus8 = highProfileReader.readBits(3);
            for (long extraCount = com.coremedia.iso.IsoTypeReader.readUInt8(byteBuffer), index = 0L; index < extraCount; ++index) {
                final byte[] extraSps = new byte[com.coremedia.iso.IsoTypeReader.readUInt16(byteBuffer)];
                byteBuffer.get(extraSps);
                this.extraSequenceParameterSets.add(extraSps);
            }
        } else {
            // -1 marks these three fields as absent; a parsed 2- or 3-bit field can never hold
            // that value.
            this.chromaFormat = -1;
            this.bitDepthLumaMinus8 = -1;
            this.bitDepthChromaMinus8 = -1;
        }
    }

    /**
     * Writes at the buffer's position in the constructor's read order; the buffer needs getSize()
     * bytes free.
     */
    public final void writeTo(final ByteBuffer byteBuffer) {
        com.coremedia.iso.IsoTypeWriter.writeUInt8(byteBuffer, this.configurationVersion);
        com.coremedia.iso.IsoTypeWriter.writeUInt8(byteBuffer, this.profileIndication);
        com.coremedia.iso.IsoTypeWriter.writeUInt8(byteBuffer, this.profileCompatibility);
        com.coremedia.iso.IsoTypeWriter.writeUInt8(byteBuffer, this.levelIndication);
        final com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitWriterBuffer bitWriter = new com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitWriterBuffer(byteBuffer);
        // The 6+2 and 3+5 bit groups each fill one byte.
        bitWriter.writeBits(this.reservedHeaderBits, 6);
        bitWriter.writeBits(this.lengthSizeMinusOne, 2);
        bitWriter.writeBits(this.reservedLengthBits, 3);
        // The count goes into 5 bits, so it ranges from 0 to 31; each set's length goes into 16
        // bits below, allowing up to 65535 bytes.
        bitWriter.writeBits(this.sequenceParameterSets.size(), 5);
        for (final byte[] sps : this.sequenceParameterSets) {
            com.coremedia.iso.IsoTypeWriter.writeUInt16(byteBuffer, sps.length);
            byteBuffer.put(sps);
        }
        com.coremedia.iso.IsoTypeWriter.writeUInt8(byteBuffer, this.pictureParameterSets.size());
        for (final byte[] pps : this.pictureParameterSets) {
            com.coremedia.iso.IsoTypeWriter.writeUInt16(byteBuffer, pps.length);
            byteBuffer.put(pps);
        }
        // This is the same test as in the constructor and getSize; all three must agree or the
        // written length differs from getSize.
        if (this.hasHighProfileFields && (this.profileIndication == 100 || this.profileIndication == 110 || this.profileIndication == 122 || this.profileIndication == 144)) {
            final com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitWriterBuffer highProfileWriter = new com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitWriterBuffer(byteBuffer);
            highProfileWriter.writeBits(this.reservedChromaBits, 6);
            highProfileWriter.writeBits(this.chromaFormat, 2);
            highProfileWriter.writeBits(this.reservedLumaBits, 5);
            highProfileWriter.writeBits(this.bitDepthLumaMinus8, 3);
            highProfileWriter.writeBits(this.reservedBitDepthBits, 5);
            highProfileWriter.writeBits(this.bitDepthChromaMinus8, 3);
            com.coremedia.iso.IsoTypeWriter.writeUInt8(byteBuffer, this.extraSequenceParameterSets.size());
            for (final byte[] extraSps : this.extraSequenceParameterSets) {
                com.coremedia.iso.IsoTypeWriter.writeUInt16(byteBuffer, extraSps.length);
                byteBuffer.put(extraSps);
            }
        }
    }

    /**
     * Counts bytes in writeTo's layout. Example: one 20-byte sequence set, one 4-byte picture set
     * and profile 66 give 6 + (2+20) = 28, plus the count byte gives 29, plus (2+4) gives 35. With
     * profile 100, no extra sets and hasHighProfileFields set, the total is 35 + 4 = 39.
     */
    public final long getSize() {
        // Four header bytes plus the two bytes of packed bit fields.
        long size = 6L;
        final Iterator<byte[]> iterator = this.sequenceParameterSets.iterator();
        while (iterator.hasNext()) {
            size = size + 2L + iterator.next().length;
        }
        long sizeWithPps = size + 1L;
        final Iterator<byte[]> ppsIterator = this.pictureParameterSets.iterator();
        while (ppsIterator.hasNext()) {
            sizeWithPps = sizeWithPps + 2L + ppsIterator.next().length;
        }
        if (this.hasHighProfileFields && (this.profileIndication == 100 || this.profileIndication == 110 || this.profileIndication == 122 || this.profileIndication == 144)) {
            // Three packed bytes plus the extra-set count byte.
            long totalSize = sizeWithPps + 4L;
            final Iterator<byte[]> extraSpsIterator = this.extraSequenceParameterSets.iterator();
            while (extraSpsIterator.hasNext()) {
                totalSize = totalSize + 2L + extraSpsIterator.next().length;
            }
            return totalSize;
        }
        return sizeWithPps;
    }

    /**
     * Turns each set into one hex string, in list order.
     */
    public final List<String> getSequenceParameterSetStrings() {
        final ArrayList<String> list = new ArrayList<String>(this.sequenceParameterSets.size());
        final Iterator<byte[]> iterator = this.sequenceParameterSets.iterator();
        while (iterator.hasNext()) {
            list.add(com.coremedia.iso.Hex.encodeHex(iterator.next()));
        }
        return list;
    }

    public final List<String> getPictureParameterSetStrings() {
        final ArrayList<String> list = new ArrayList<String>(this.pictureParameterSets.size());
        final Iterator<byte[]> iterator = this.pictureParameterSets.iterator();
        while (iterator.hasNext()) {
            list.add(com.coremedia.iso.Hex.encodeHex(iterator.next()));
        }
        return list;
    }
}
