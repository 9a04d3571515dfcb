package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import ntpd.SntpResponder;

public class NTPUtilsTest extends AppTestBase {

    /**
     * Each test's servers stay open until it ends, each on its own loopback address;
     * refusesMalformedReplies holds six of the nine addresses onFreeLoopback tries.
     */
    private final List<Closeable> servers = new ArrayList<>();

    @After
    public void closeServers() throws IOException {
        for (Closeable server : servers) {
            server.close();
        }
    }

    @Test
    public void getNtpTimeSGivesTheServerSecondsOrZeroWhenNothingAnswers() throws Exception {
        String host = responder();
        long before = System.currentTimeMillis();
        long seconds = NTPUtils.getNtpTimeS(host);
        long after = System.currentTimeMillis();
        // Half the round trip is added to the server's time, so a slow request path may put it after the call.
        assertTrue(seconds >= before / 1000 && seconds <= (2 * after - before) / 1000);

        // A server that reads the request but never answers must make the call give 0 once its
        // wait ends, rather than block the test.
        assertEquals(0, NTPUtils.getNtpTimeS(replier(request -> null)));
    }

    @Test
    public void getNtpTimeMSGivesTheServerMillisecondsOrEmptyWhenNothingAnswers() throws Exception {
        String host = responder();
        long before = System.currentTimeMillis();
        long ms = Long.parseLong(NTPUtils.getNtpTimeMS(host));
        long after = System.currentTimeMillis();
        // The extra millisecond either way allows for rounding when the reply's time is turned
        // into milliseconds.
        assertTrue(ms >= before - 1 && ms <= 2 * after - before + 1);

        assertEquals("", NTPUtils.getNtpTimeMS(replier(request -> null)));
    }

    @Test
    public void correctsTheServerTimeByHalfTheRoundTrip() throws Exception {
        // The server stamps the request with the client's own clock, then answers 400 ms later.
        String host = replier(request -> {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return reply(request);
        });
        long before = System.currentTimeMillis();
        long ms = Long.parseLong(NTPUtils.getNtpTimeMS(host));
        long after = System.currentTimeMillis();
        // Example: sent at 1000, the server stamps 1000 and the answer comes at about 1400; half
        // the 400 ms trip gives about 1200, between before + 199 and after - 199.
        assertTrue(ms + " in " + before + ".." + after, ms >= before + 199 && ms <= after - 199);
    }

    @Test
    public void refusesMalformedReplies() throws Exception {
        // Each fault spoils one field of an otherwise valid reply, so an empty result shows that
        // one check refused it; flipping byte 31 breaks the originate time the client matches
        // against its request.
        List<UnaryOperator<byte[]>> faults = List.of(
                reply -> Arrays.copyOf(reply, 40),
                reply -> set(reply, 0, 0x1b),          // mode 3: a client's request echoed
                reply -> set(reply, 0, 0xdc),          // leap 3: the server's clock is not synchronized
                reply -> set(reply, 1, 0),             // stratum 0: kiss-o'-death
                reply -> set(reply, 31, reply[31] ^ 1), // answers another request
                reply -> {
                    Arrays.fill(reply, 40, 48, (byte) 0); // no transmit time
                    return reply;
                });
        for (UnaryOperator<byte[]> fault : faults) {
            // Each fault gets its own replier, so every one binds the next free loopback address.
            assertEquals("", NTPUtils.getNtpTimeMS(replier(request -> fault.apply(reply(request)))));
        }
    }

    /** A valid server reply to the request, with the request's transmit time as the server's time. */
    private static byte[] reply(byte[] request) {
        byte[] reply = new byte[48];
        reply[0] = 0x1c; // version 3, mode 4 (server)
        // Stratum 1, since the faults below show stratum 0 is refused.
        reply[1] = 1;
        // Copies the request's transmit time (bytes 40 to 47) into the originate, receive and
        // transmit fields at 24, 32 and 40, so the reply matches the request and the server's time
        // is the client's send time.
        for (int offset = 24; offset <= 40; offset += 8) {
            System.arraycopy(request, 40, reply, offset, 8);
        }
        return reply;
    }

    private static byte[] set(byte[] reply, int index, int value) {
        reply[index] = (byte) value;
        return reply;
    }

    /** The SNTP responder stand-in, started on port 123 of a free loopback address. */
    private String responder() throws IOException {
        return onFreeLoopback(address -> {
            SntpResponder responder = new SntpResponder(address);
            responder.start();
            servers.add(responder::close);
            return address.getHostAddress();
        });
    }

    /** A server on port 123 of a free loopback address that sends what answer makes of each request (null: nothing). */
    private String replier(UnaryOperator<byte[]> answer) throws IOException {
        DatagramSocket server = onFreeLoopback(address -> new DatagramSocket(new InetSocketAddress(address, 123)));
        servers.add(server);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    // A fresh 48-byte buffer per request; getData gives the whole buffer, so a
                    // longer request would be cut to 48 bytes.
                    DatagramPacket packet = new DatagramPacket(new byte[48], 48);
                    server.receive(packet);
                    byte[] reply = answer.apply(packet.getData());
                    if (reply != null) {
                        server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // A daemon thread, so one left blocked in receive cannot keep the JVM alive; closing the
        // socket after the test ends the loop.
        thread.setDaemon(true);
        thread.start();
        // The address actually bound, which may be past 127.0.0.1.
        return server.getLocalAddress().getHostAddress();
    }

    private interface Binding<T> {
        T bind(InetAddress address) throws IOException;
    }

    /** Binds on 127.0.0.1, or on the next loopback address if that port 123 is taken (say, by a responder beside a run). */
    private static <T> T onFreeLoopback(Binding<T> binding) throws IOException {
        for (int i = 1; ; i++) {
            try {
                return binding.bind(InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) i}));
            } catch (BindException e) {
                if (i == 9) {
                    throw e;
                }
            }
        }
    }
}
