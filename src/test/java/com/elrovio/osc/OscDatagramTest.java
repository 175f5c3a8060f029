/*
 * Exercises a UDP round trip over loopback: each test builds a fresh server on a just-probed port
 * plus a client, sends one packet, and reads what the receiver callbacks put on one shared queue.
 * Messages, bundles and the sender of unparseable bytes all go on that same queue, so each test
 * casts the next item to the kind it expects. Each bundle delivery also stamps the wall-clock time
 * on a second queue, which the timing tests compare with the time they sent or scheduled.
 */
package com.elrovio.osc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sends packets with {@link OscDatagramClient} to an {@link OscDatagramServer} on loopback.
 */
class OscDatagramTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** What the receiver got, with its arrival time for bundles. */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /**
     * Filled only by oscBundle, in the same order bundles are added to received, so take() here
     * pairs with the bundle just read through next().
     */
    private final BlockingQueue<Long> bundleArrivals = new LinkedBlockingQueue<>();

    private int port;
    private OscDatagramServer server;
    private OscDatagramClient client;

    @BeforeEach
    void start() throws Exception {
        // Binding port 0 lets the OS pick a free port; the probe is closed before the server
        // starts so the server can bind that number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new OscDatagramServer(port, new OscPacketReceiver() {
            @Override
            public void oscMessage(OscMessage message) {
                received.add(message);
            }
            @Override
            public void oscBundle(OscBundle bundle) {
                bundleArrivals.add(System.currentTimeMillis());
                received.add(bundle);
            }
            @Override
            public void oscParseError(SocketAddress sender, byte[] data, int off, int len) {
                // Only the sender goes on the queue, which the parse-error test checks by its
                // port.
                received.add(sender);
            }
        });
        client = new OscDatagramClient();
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
        server.close();
    }

    /**
     * Waits up to five seconds; on timeout poll returns null, and the cast and assertion that
     * follow then fail the test instead of letting it hang.
     */
    private Object next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void messageArrivesWithArgumentsAndSender() throws Exception {
        OscMessage sent = new OscMessage("/synth/freq", new Object[]{440, 0.5f, "sine"});
        client.send(sent, LOOPBACK, port);

        OscMessage got = (OscMessage) next();
        assertEquals(sent, got);
        // The receiver attaches the sender's address to the parsed message; it must be a loopback
        // address because the client sent over loopback.
        assertTrue(((InetSocketAddress) got.getRemoteAddress()).getAddress().isLoopbackAddress());
    }

    @Test
    void pastBundleArrivesAtOnceWithSenderOnItsElements() throws Exception {
        // A time one second in the past means the bundle is already due, so the server should hand
        // it on at once rather than schedule it.
        OscBundle sent = new OscBundle(System.currentTimeMillis() - 1000,
                List.of(new OscMessage("/a", new Object[]{1})));
        long sentAt = System.currentTimeMillis();
        client.send(sent, new InetSocketAddress(LOOPBACK, port));

        OscBundle got = (OscBundle) next();
        assertEquals(sent, got);
        // Arrival within 200 ms of sending shows the past time caused no wait.
        assertTrue(bundleArrivals.take() - sentAt < 200);
        // The bundle's sender address is also set on each element, here its one message.
        assertEquals(got.getRemoteAddress(), got.elements().get(0).getRemoteAddress());
    }

    @Test
    void futureBundleWaitsForItsTime() throws Exception {
        // At 300 ms ahead, delivery at once would miss the check below by far more than its 10 ms
        // slack.
        long time = System.currentTimeMillis() + 300;
        client.send(new OscBundle(time, List.of(new OscMessage("/later", null))), LOOPBACK, port);

        // The time read back is the same millisecond value that was sent.
        assertEquals(time, ((OscBundle) next()).getTime());
        // A little slack for the scheduler's clock against the wall clock
        assertTrue(bundleArrivals.take() >= time - 10);
    }

    @Test
    void bytesThatAreNotOscReachParseErrorWithSender() throws Exception {
        // A plain DatagramSocket sends the bytes as they are, and binding it to loopback on its
        // own port gives a sender port the test can match.
        try (DatagramSocket raw = new DatagramSocket(0, LOOPBACK)) {
            // These eight bytes begin with neither '/' nor '#', so they form neither an OSC
            // message nor a bundle.
            byte[] junk = {'n', 'o', 't', ' ', 'o', 's', 'c', '!'};
            raw.send(new DatagramPacket(junk, junk.length, LOOPBACK, port));

            // The queued item is the address passed to oscParseError, and its port is the raw
            // socket's.
            assertEquals(raw.getLocalPort(), ((InetSocketAddress) next()).getPort());
        }
    }

    /**
     * Checks that close still releases the UDP port after an exception thrown from the receiver
     * has already ended the receive loop.
     */
    @Test
    void closeAfterAReceiverFaultStoppedTheLoopFreesThePort() throws Exception {
        // The server from start() holds the port, so it is closed before a second server binds the
        // same number.
        server.close();
        // Counted down just before the throw, so a successful await shows the faulting receiver
        // was reached.
        CountDownLatch thrown = new CountDownLatch(1);
        server = new OscDatagramServer(port, new OscPacketReceiver() {
            @Override
            public void oscMessage(OscMessage message) {
                thrown.countDown();
                throw new IllegalStateException("receiver fault");
            }
            @Override
            public void oscBundle(OscBundle bundle) {
            }
            @Override
            public void oscParseError(SocketAddress sender, byte[] data, int off, int len) {
            }
        });
        // Any message reaching oscMessage triggers the fault, so this one carries no arguments.
        client.send(new OscMessage("/fault", null), LOOPBACK, port);
        assertTrue(thrown.await(5, TimeUnit.SECONDS));
        // Lets the exception end the loop before close
        Thread.sleep(200);
        // stop() closes this server a second time after the test, so a repeated close must not
        // throw for the test to pass.
        server.close();

        // Binding fails while the closed server still holds the port
        new DatagramSocket(port).close();
    }
}
