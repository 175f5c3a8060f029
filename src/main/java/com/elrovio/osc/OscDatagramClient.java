package com.elrovio.osc;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * <p>An OSC Client using a {@link DatagramSocket}.</p>
 */
public class OscDatagramClient implements Closeable {

    /** The socket used to connect to the OSC server. */
    private DatagramSocket socket;

    /** Buffer for outgoing data. */
    private byte[] data = new byte[1472];

    /** Buffer wrapper */
    private DatagramPacket packet = new DatagramPacket(data, data.length);

    /**
     * Exposes the internal byte array of a {@link ByteArrayOutputStream}
     * so the written data doesn't have to be copied.
     */
    private static final class BytesOut extends ByteArrayOutputStream {
        /**
         * Returns the whole backing array, which is usually longer than what was written. Only the
         * first size() bytes are valid.
         */
        byte[] getBytes() {
            return buf;
        }
    }

    /**
     * Constructs a new {@link OscDatagramClient}.
     *
     * @throws SocketException if there's a problem opening the
     *         underlying {@link DatagramSocket}
     */
    public OscDatagramClient() throws SocketException {
        this.socket = new DatagramSocket();
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        socket.close();
    }

    /**
     * Sends an {@link OscMessage} to the given destination address.
     *
     * @param message the message
     * @param addr the destination address; this method calls the other
     *        {@link #send(OscMessage,InetAddress,int)} method of this class
     * @throws IOException if there's an I/O error
     */
    public void send(OscMessage message, InetSocketAddress addr)
            throws IOException {
        send(message, addr.getAddress(), addr.getPort());
    }

    /**
     * Sends an {@link OscMessage} to the given destination
     * address/port.
     *
     * @param message the message
     * @param addr the destination address
     * @param port the destination port
     * @throws IOException if there's an I/O error
     */
    public void send(OscMessage message, InetAddress addr, int port)
            throws IOException {
        // A fresh stream is made per call, so the message size isn't bounded by the 1472-byte
        // field buffer. setData below replaces that buffer in the packet.
        BytesOut bytes = new BytesOut();
        DataOutputStream out = new DataOutputStream(bytes);
        OscPacketParser.write(out, message);
        // Flush before reading size() so every written byte is counted.
        out.flush();

        // Sends the first size() bytes of the backing array without copying them. The packet
        // object is shared by every send, so its data, address and port are overwritten on each
        // call.
        packet.setData(bytes.getBytes(), /*offset*/0, bytes.size());
        packet.setAddress(addr);
        packet.setPort(port);
        socket.send(packet);
    }

    /**
     * Sends an {@link OscBundle} to the given destination address.
     *
     * @param bundle the bundle to send
     * @param addr the destination address; this method calls the other
     *        {@link #send(OscBundle,InetAddress,int)} method of this class
     * @throws IOException if there's an I/O error
     */
    public void send(OscBundle bundle, InetSocketAddress addr)
            throws IOException {
        send(bundle, addr.getAddress(), addr.getPort());
    }

    /**
     * Sends an {@link OscBundle} to the given destination
     * address/port.
     *
     * @param bundle the bundle to send
     * @param addr the destination address
     * @param port the destination port
     * @throws IOException if there's an I/O error
     */
    public void send(OscBundle bundle, InetAddress addr, int port)
            throws IOException {
        // Same steps as the message overload; only the serialised packet differs.
        BytesOut bytes = new BytesOut();
        DataOutputStream out = new DataOutputStream(bytes);
        OscPacketParser.write(out, bundle);
        out.flush();

        packet.setData(bytes.getBytes(), /*offset*/0, bytes.size());
        packet.setAddress(addr);
        packet.setPort(port);
        socket.send(packet);
    }
}
