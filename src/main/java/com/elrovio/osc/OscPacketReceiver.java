package com.elrovio.osc;

import java.net.SocketAddress;

/**
 * An object that can receive packets.
 */
public interface OscPacketReceiver {

    /**
     * Receives an OSC message.
     * @param message The OSC message
     */
    public void oscMessage(OscMessage message);

    /**
     * Receives an OSC bundle.
     * @param bundle The OSC bundle
     */
    public void oscBundle(OscBundle bundle);

    /**
     * Indicates that data that couldn't be parsed to an {@link OscPacket} has
     * been received.
     * @param sender  The sender's address
     * @param data    The received data
     * @param off     The offset in `data`
     * @param len     The data length
     */
    public void oscParseError(SocketAddress sender, byte[] data, int off, int len);
}
