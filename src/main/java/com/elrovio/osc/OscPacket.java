package com.elrovio.osc;

import java.net.SocketAddress;

/**
 * <p>An OSC Packet, either a Message or a Bundle.</p>
 *
 * <p>A timestamp is attached to every message to indicate the time it
 * was created by the system.</p>
 */
public abstract class OscPacket {

    /** The timestamp. */
    private long timestamp;

    /** The remote address. */
    private SocketAddress remoteAddress;

    /** Records the creation time. */
    protected OscPacket() {
        // Local creation time in epoch ms, separate from a bundle's requested execution time.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Sets the remote address associated with this packet.
     *
     * @param addr the remote address
     */
    public void setRemoteAddress(SocketAddress addr) {
        // Stays null unless set. The datagram server sets it on every received packet and on all
        // of its elements.
        this.remoteAddress = addr;
    }

    /**
     * Returns the remote address associated with this packet.
     *
     * @return the remote address associated with this packet
     */
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Returns the timestamp of this Packet.
     *
     * @return the timestamp of this Packet
     */
    public long getTimestamp() {
        return timestamp;
    }
}
