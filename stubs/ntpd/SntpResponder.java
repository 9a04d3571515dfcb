/*
 * Stand-in for an outside NTP time server: answers each SNTP client request that reaches UDP
 * port 123 of one address with this machine's clock. Beside a run (port 123 needs root):
 *   java -cp target/classes ntpd.SntpResponder [address]      the address defaults to 127.0.0.1
 */
package ntpd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class SntpResponder extends Thread {

    private static final int PACKET_SIZE = 48;
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;

    public SntpResponder(InetAddress address) throws SocketException {
        super("sntp-responder");
        setDaemon(true);
        socket = new DatagramSocket(new InetSocketAddress(address, 123));
    }

    @Override
    public void run() {
        byte[] request = new byte[PACKET_SIZE];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(request, request.length);
            try {
                socket.receive(packet);
                long received = System.currentTimeMillis();
                if (packet.getLength() < PACKET_SIZE || (request[0] & 7) != 3) {
                    continue; // only client requests (mode 3) are answered
                }
                byte[] reply = new byte[PACKET_SIZE];
                reply[0] = (byte) (request[0] & 0x38 | 4); // no leap warning, the client's version, mode 4 (server)
                reply[1] = 1;                              // stratum 1: its own clock is the reference
                reply[2] = request[2];                     // poll interval, as asked
                reply[3] = -10;                            // precision about a millisecond
                System.arraycopy("LOCL".getBytes("US-ASCII"), 0, reply, 12, 4);
                // NTP puts the time the clock was last set or corrected in the reference
                // timestamp; this stub puts the receive time there.
                writeTimeStamp(reply, 16, received);       // reference: the clock was read just now
                System.arraycopy(request, 40, reply, 24, 8); // originate: the client's transmit time
                writeTimeStamp(reply, 32, received);
                writeTimeStamp(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one reply that could not be sent: the loop condition decides
            }
        }
    }

    public void close() {
        socket.close();
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        long fraction = time % 1000 * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        SntpResponder responder = new SntpResponder(address);
        System.out.println("SNTP responder on " + address.getHostAddress() + " port 123");
        responder.run();
    }
}
