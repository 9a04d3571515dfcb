/*
 * A one-shot SNTP client. requestTime sends a 48-byte client request stamped with the local time,
 * checks the server's reply against that stamp, and corrects the server's transmit time by half
 * the network delay. getNtpTime returns the result until the next successful call. Only a
 * successful request changes the stored time, so it is 0 before the first one.
 */
package org.cocos2dx.javascript.ntp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Asks a time server for the time with one SNTP request over UDP (RFC 4330). */
public class SntpClient {

    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_LEAP_NOT_SYNCHRONIZED = 3;
    private static final int NTP_STRATUM_MAX = 15;

    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    // Seconds from 1900, where NTP time starts, to 1970.
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * Zero until a request succeeds; a failed request leaves the previous value in place.
     */
    private long mNtpTime;

    /** Sends one request to port 123 of the host; true once a valid answer came within the timeout. */
    public boolean requestTime(String host, int timeoutMs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            socket.connect(InetAddress.getByName(host), NTP_PORT);
            byte[] request = new byte[NTP_PACKET_SIZE];
            // The first byte holds leap indicator 0, version 3 in bits 3 to 5 and mode 3 (client)
            // in bits 0 to 2, which gives 24 | 3 = 27.
            request[0] = NTP_VERSION << 3 | NTP_MODE_CLIENT;
            long requestTime = System.currentTimeMillis();
            // The monotonic clock times the round trip, so a change to the wall clock during the
            // request does not skew responseTime.
            long requestNanos = System.nanoTime();
            // The server echoes this transmit stamp back as its originate time, and the reply
            // check compares the two raw 64-bit values.
            writeTimeStamp(request, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(request, request.length));

            byte[] reply = new byte[NTP_PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(reply, reply.length);
            socket.receive(packet);
            long responseTime = requestTime + (System.nanoTime() - requestNanos) / 1000000;

            int leap = (reply[0] >> 6) & 3;
            int mode = reply[0] & 7;
            int stratum = reply[1] & 0xff;
            long transmitTime = readTimeStamp(reply, TRANSMIT_TIME_OFFSET);
            // A reply is rejected if it is short, if its mode is not server, if the server is
            // unsynchronized (leap 3), if its stratum is 0 or above 15, if its originate time is
            // not this request's stamp, or if its transmit time is zero.
            if (packet.getLength() < NTP_PACKET_SIZE || mode != NTP_MODE_SERVER
                    || leap == NTP_LEAP_NOT_SYNCHRONIZED || stratum == 0 || stratum > NTP_STRATUM_MAX
                    || read32(reply, ORIGINATE_TIME_OFFSET) != read32(request, TRANSMIT_TIME_OFFSET)
                    || read32(reply, ORIGINATE_TIME_OFFSET + 4) != read32(request, TRANSMIT_TIME_OFFSET + 4)
                    || transmitTime == 0) {
                Log.d(TAG, "invalid reply from " + host);
                return false;
            }
            long receiveTime = readTimeStamp(reply, RECEIVE_TIME_OFFSET);
            // The round trip less the time the server held the request; half of it is the way back.
            long roundTrip = (responseTime - requestTime) - (transmitTime - receiveTime);
            // Example: the request is sent at 1000 and answered at 1100, and the server received
            // it at 5020 and sent at 5030. Then roundTrip = 100 - 10 = 90, and the time is 5030 +
            // 45 = 5075.
            mNtpTime = transmitTime + roundTrip / 2;
            return true;
        } catch (Exception e) {
            Log.d(TAG, "request failed: " + e);
            return false;
        }
    }

    /** The server's time of the last valid answer, in milliseconds since 1970. */
    public long getNtpTime() {
        return mNtpTime;
    }

    /** Reads an NTP timestamp (32-bit seconds since 1900, 32-bit fraction) as milliseconds since 1970; 0 stays 0. */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The fraction counts units of 1/2^32 s. Multiplying by 1000 and adding half of 2^32
        // before dividing rounds to the nearest millisecond. For example, fraction 0x80000000
        // gives 500.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000 + 0x80000000L) / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        // This is the inverse, but it truncates instead of rounding. For example, 1500 ms after
        // 1970 gives seconds 2208988801 and fraction 500 * 2^32 / 1000 = 0x80000000.
        write32(buffer, offset, time / 1000 + OFFSET_1900_TO_1970);
        write32(buffer, offset + 4, time % 1000 * 0x100000000L / 1000);
    }

    private static long read32(byte[] buffer, int offset) {
        // Reads big-endian, with each byte masked to unsigned, so values up to 2^32 - 1 stay
        // positive in the long.
        return (buffer[offset] & 0xffL) << 24 | (buffer[offset + 1] & 0xffL) << 16
                | (buffer[offset + 2] & 0xffL) << 8 | buffer[offset + 3] & 0xffL;
    }

    private static void write32(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}
