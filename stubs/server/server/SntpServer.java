// Replacement, on this machine, for the NTP server that the app's util.NtpTrustedTime asks for the
// time: a plain SNTP server (RFC 4330) answering from this machine's clock.
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

class SntpServer extends Thread {

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;

    SntpServer(InetAddress address, int port) throws SocketException {
        super("sntp-" + port);
        setDaemon(true);
        socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    @Override
    public void run() {
        byte[] in = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(in, in.length);
                socket.receive(request);
                long received = System.currentTimeMillis();
                if (request.getLength() < 48 || (in[0] & 0x7) != 3) {
                    continue; // not a client request
                }
                int version = (in[0] >> 3) & 0x7;
                ByteBuffer out = ByteBuffer.allocate(48);
                out.put((byte) (version << 3 | 4)); // LI 0, client's version, mode 4 (server)
                out.put((byte) 1);                  // stratum 1
                out.put(in[2]);                     // poll, as asked
                out.put((byte) -20);                // precision, about a microsecond
                out.putInt(0);                      // root delay
                out.putInt(0);                      // root dispersion
                out.put(new byte[] {'L', 'O', 'C', 'L'}); // reference id
                out.putLong(ntpTime(received));     // reference timestamp
                out.put(in, 40, 8);                 // originate = client's transmit timestamp
                out.putLong(ntpTime(received));     // receive timestamp
                out.putLong(ntpTime(System.currentTimeMillis())); // transmit timestamp
                socket.send(new DatagramPacket(out.array(), 48, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Java milliseconds as a 64-bit NTP timestamp: seconds since 1900 and a 32-bit fraction. */
    static long ntpTime(long millis) {
        long seconds = Math.floorDiv(millis, 1000L) + SECONDS_1900_TO_1970;
        long fraction = Math.floorMod(millis, 1000L) * 0x100000000L / 1000L;
        return seconds << 32 | fraction;
    }

    /** Returns once the port is free: a socket closed while receive() blocks is released when that call ends. */
    void close() {
        socket.close();
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
