/*
 * Stand-in for the NTP pool (pool.ntp.org, UDP port 123): answers every client request with this
 * machine's clock, as a stratum-1 server. commons-net does the packet work.
 */
package standins;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * Serves one request at a time on a loopback daemon thread; unlike a pool server, replies leave
 * root delay, root dispersion and leap indicator at zero, as a new NtpV3Impl starts zeroed.
 */
class NtpServer {
    private final DatagramSocket socket;

    NtpServer(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket received = new DatagramPacket(buffer, buffer.length);
                socket.receive(received);
                TimeStamp receivedAt = TimeStamp.getCurrentTime();
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(received);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setReferenceId(0x4C4F434C); // "LOCL": this machine's own clock
                reply.setReferenceTime(receivedAt);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(receivedAt);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = reply.getDatagramPacket();
                out.setAddress(received.getAddress());
                out.setPort(received.getPort());
                socket.send(out);
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    void stop() {
        socket.close();
    }
}
