/*
 * Reads bit fields of up to one int, most significant bit first, from a ByteBuffer, starting at
 * the buffer's position when the reader is built. After each read it moves the buffer's own
 * position past every byte it has touched, so plain byte reads can follow. The class also carries
 * two static calls that send a request, decode a 200 body with Gson into the given model and
 * return null for any other status or exception.
 */
package com.norratia.android.server.fetch;

import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationListModel;
import com.norratia.android.server.request.AuthTokenRequest;
import com.norratia.android.server.request.NotificationListRequest;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class BitReader {
    /**
     * Counts bits consumed since startPosition; the byte index is bitPosition / 8 and the bit
     * within that byte is bitPosition % 8.
     */
    private int bitPosition;
    private ByteBuffer buffer;
    /**
     * Fixed at construction; reads use absolute indexes from here, so moving the buffer's position
     * elsewhere does not change what the next read returns.
     */
    private int startPosition;

    /**
     * Sends a server request to fetch auth token.
     * @return server response with auth token
     */
    public static GenericResponseModel<AuthTokenModel> fetchAuthToken(String userName, String password) {
        // Blocks until the response arrives; returns null for a non-200 status or any exception,
        // with the trace printed.
        final AuthTokenRequest request = new AuthTokenRequest(userName, password);
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        GenericResponseModel<AuthTokenModel> result;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            final int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                Type collectionType = new com.google.gson.reflect.TypeToken<GenericResponseModel<AuthTokenModel>>(){}.getType();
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
     * Sends a server request to fetch notifications for the user.
     * @param page next_page of the previous page, or null for the first page
     * @return notification list response
     */
    public static GenericResponseModel<NotificationListModel> fetchNotificationList(String page) {
        // Hands page to NotificationListRequest as given, including null.
        final NotificationListRequest request = new NotificationListRequest(page);
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        GenericResponseModel<NotificationListModel> result;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            final int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                Type collectionType = new com.google.gson.reflect.TypeToken<GenericResponseModel<NotificationListModel>>(){}.getType();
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

    public BitReader(final ByteBuffer buffer) {
        this.buffer = buffer;
        this.startPosition = buffer.position();
    }

    // Reads the given number of bits, most significant bit first.
    public final int readBits(final int bitCount) {
        // The absolute get does not move the buffer; the branch below maps the signed byte to 0 to
        // 255.
        final byte value = buffer.get(startPosition + bitPosition / 8);
        int unsignedByte;
        if (value < 0) {
            unsignedByte = 256 + value;
        }
        else {
            unsignedByte = value;
        }
        int bitsLeftInByte = 8 - bitPosition % 8;
        int result;
        if (bitCount <= bitsLeftInByte) {
            // Example: byte 0xB4 (10110100) with bitPosition 2 and bitCount 3 gives bitsLeftInByte
            // 6 and shifted = (180 << 2) & 0xFF = 208 (11010000). Then 208 >> (2 + 3) = 6, the
            // bits 110, and bitPosition becomes 5.
            int shifted = unsignedByte << bitPosition % 8 & 0xFF;
            result = shifted >> bitPosition % 8 + (bitsLeftInByte - bitCount);
            bitPosition += bitCount;
        }
        else {
            // A field that crosses a byte edge is split: the rest of the current byte is read
            // first and shifted left, then the remaining bits come from the following bytes.
            // Example: at bitPosition 6 with bitCount 3, two bits are read and shifted left one,
            // then the top bit of the next byte is added.
            int remainingBits = bitCount - bitsLeftInByte;
            result = (this.readBits(bitCount - remainingBits) << remainingBits) + this.readBits(remainingBits);
        }
        // Rounds up, so after 6 bits the position is already one byte on and a later byte read
        // skips the 2 unread bits.
        buffer.position(startPosition + (int)Math.ceil(bitPosition / 8.0));
        return result;
    }

    public final int bitsRemaining() {
        // Example: 4 bytes from start to limit with 10 bits read leave 32 - 10 = 22.
        return ((buffer.limit() - startPosition) << 3) - bitPosition;
    }
}
