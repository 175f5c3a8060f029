package com.elrovio.osc;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A UDP/datagram OSC server. This parses one message or bundle
 * per datagram.
 */
public final class OscDatagramServer implements Closeable {

    /** The socket used to listen for incoming data. */
    private DatagramSocket socket;

    /** Buffer for incoming data. */
    private byte[] data = new byte[1472];

    /** Buffer wrapper. */
    private DatagramPacket packet = new DatagramPacket(data, data.length);

    /** The user's receiver. */
    private OscPacketReceiver receiver;

    /** The executor service. */
    private ScheduledExecutorService executorService;

    /**
     * True if the executor service is the default, and not the
     * user's.
     */
    private boolean isDefaultExecutorService;

    /** The {@link Future} of the event loop task. */
    private Future<?> eventLoopFuture;

    /** Flag indicating the server has been closed and can't start again. */
    private boolean closed;

    /**
     * The event loop is for operating the socket receive blocking
     * call.
     */
    private final class EventLoop implements Runnable {
        /**
         * Used to schedule delivery of bundles whose time is still in the future.
         */
        private ScheduledExecutorService executor;

        EventLoop(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            Thread thread = Thread.currentThread();
            // The loop ends on interrupt, which close() causes through cancel(true), or when
            // receive throws.
            while (!thread.isInterrupted()) {
                try {
                    // This will throw when the socket is closed
                    socket.receive(packet);
                } catch (IOException ex) {
                    // A closed socket throws here, which ends the loop. Any other receive error
                    // also stops it.
                    break;
                }

                try {
                    // Parses only the bytes just received, using the packet's current offset and
                    // length.
                    OscPacket oscPacket = OscPacketParser.parse(packet.getData(),
                            packet.getOffset(), packet.getLength());
                    // The whole tree is tagged before delivery, so receivers see the sender,
                    // including receivers of delayed bundles.
                    setRemoteAddress(oscPacket, packet.getSocketAddress());
                    if (oscPacket instanceof OscMessage) {
                        receiver.oscMessage((OscMessage) oscPacket);
                    } else if (oscPacket instanceof OscBundle) {
                        // Bundle time is in epoch ms. For example, a time 250 ms ahead of now
                        // gives a delay of 250, and delivery happens on an executor thread 250 ms
                        // later.
                        long delay = ((OscBundle) oscPacket).getTime() -
                                System.currentTimeMillis();
                        if (delay > 0) {
                            executor.schedule(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      receiver.oscBundle((OscBundle) oscPacket);
                                                  }
                                              },
                                    delay, TimeUnit.MILLISECONDS);
                        } else {
                            // Due or past-due bundles are delivered at once on the event loop
                            // thread.
                            receiver.oscBundle((OscBundle) oscPacket);
                        }
                    }
                } catch (OscParseException ex) {
                    // This passes the shared receive buffer, which the next receive overwrites. A
                    // receiver must copy any bytes it keeps.
                    receiver.oscParseError(packet.getSocketAddress(),
                            packet.getData(), packet.getOffset(), packet.getLength());
                }
            }
        }
    }

    /**
     * Sets the remote address of this packet and all elements.
     *
     * @param oscPacket the packet
     * @param addr the remote address
     */
    private static void setRemoteAddress(OscPacket oscPacket, SocketAddress addr) {
        oscPacket.setRemoteAddress(addr);
        if (oscPacket instanceof OscBundle) {
            List<OscPacket> list = ((OscBundle) oscPacket).elements();
            for (OscPacket pkt : list) {
                // Nested bundles get the same address at every depth.
                setRemoteAddress(pkt, addr);
            }
        }
    }

    /**
     * This constructor calls
     * {@link #OscDatagramServer(int,boolean,OscPacketReceiver,ScheduledExecutorService)}
     * with {@code reuseAddress} equal to false and {@code executorService}
     * null.
     *
     * @throws SocketException if there's a problem opening and binding
     *         to the socket
     */
    public OscDatagramServer(int port, OscPacketReceiver receiver) throws SocketException {
        this(port, false, receiver, null);
    }

    /**
     * Constructs a new OSC server.
     *
     * @param port the port to bind to
     * @param reuseAddress whether to set reuse address on the socket
     * @param receiver the receiver of parsed data
     * @param executorService the executor service to use, or null for
     *        the default of 2 threads
     * @throws SocketException if there's a problem opening and binding
     *         to the socket
     */
    public OscDatagramServer(int port, boolean reuseAddress,
            OscPacketReceiver receiver,
            ScheduledExecutorService executorService)
            throws SocketException {
        this.receiver = Objects.requireNonNull(receiver, "receiver");

        if (executorService == null) {
            // Two threads: the event loop holds one for as long as it runs, leaving the other for
            // scheduled bundle deliveries. A user executor likewise needs a second thread for
            // delayed bundles to run while the loop is active.
            executorService = Executors.newScheduledThreadPool(2);
            isDefaultExecutorService = true;
        }
        this.executorService = executorService;

        // Created unbound so that reuse-address can be set before binding.
        this.socket = new DatagramSocket(null);
        socket.setReuseAddress(reuseAddress);
        // Binds the wildcard address. Port 0 picks an ephemeral port.
        socket.bind(new InetSocketAddress(port));

        // Receiving begins before the constructor returns.
        start();
    }

    /**
     * Starts the service. This can't be called more than once.
     */
    private synchronized void start() {
        // Prevents a second loop on the same socket and any restart after close.
        if (closed || eventLoopFuture != null) {
            throw new IllegalThreadStateException();
        }

        this.eventLoopFuture = executorService.submit(new EventLoop(executorService));
    }

    /**
     * Closes this {@link OscDatagramServer}, closing the underlying
     * {@link DatagramSocket}. If the executor service was created by
     * this object then it is shutdown.
     *
     * <p>This does nothing if the server is already closed or has not
     * yet been run.</p>
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set first so that a repeated close returns early.
        closed = true;

        if (eventLoopFuture == null) {
            return;
        }

        // A loop already ended by an error still leaves the socket and executor to release.
        // Closing the socket makes the blocking receive throw
        socket.close();

        // Interrupts the loop thread in case it is between receives.
        eventLoopFuture.cancel(true);
        if (isDefaultExecutorService) {
            // A user-supplied executor is left running; its owner shuts it down.
            executorService.shutdown();
        }
    }
}
