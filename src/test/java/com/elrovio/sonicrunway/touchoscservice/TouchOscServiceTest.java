/*
 * Starts one TouchOscService for the whole class, with OSC on a probed free port and the layout
 * served over HTTP on a fixed port, and closes it after every test has run. The layout test sets
 * files through setFile and reads them back with GET requests. The OSC test sends a message to the
 * service's port and takes it from a static queue that the receiver fills.
 */
package com.elrovio.sonicrunway.touchoscservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrovio.osc.OscBundle;
import com.elrovio.osc.OscDatagramClient;
import com.elrovio.osc.OscMessage;
import com.elrovio.osc.OscPacketReceiver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a {@link TouchOscService} on loopback: the layout over HTTP and OSC on its own port.
 */
class TouchOscServiceTest {

    /**
     * Static because the receiver is created in the static start() and shared by every test.
     */
    private static final BlockingQueue<OscMessage> messages = new LinkedBlockingQueue<>();

    private static int oscPort;
    private static TouchOscService service;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 has the OS pick a free UDP port; the probe is closed so the service can bind that
        // number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            oscPort = probe.getLocalPort();
        }
        service = new TouchOscService(new OscPacketReceiver() {
            @Override
            public void oscMessage(OscMessage message) {
                messages.add(message);
            }
            @Override
            public void oscBundle(OscBundle bundle) {
            }
            @Override
            public void oscParseError(SocketAddress sender, byte[] data, int off, int len) {
            }
        }, oscPort);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    private static HttpResponse<String> get() throws Exception {
        // Builds a new HttpClient for each call; the request goes to the service's fixed HTTP
        // port, not to oscPort.
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:9658/")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Writes a zip with a single index.xml entry holding the given text, the form the service
     * unpacks.
     */
    private static void zip(File file, String content) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("index.xml"));
            out.write(content.getBytes());
        }
    }

    @Test
    void servesTheLayoutUnzippedAndReloadsIt() throws Exception {
        // No file has been set yet, so the service answers 404.
        assertEquals(404, get().statusCode());

        File layout = dir.resolve("layout.touchosc").toFile();
        zip(layout, "<layout v1/>");
        service.setFile("layout.touchosc", layout.toURI().toURL());
        HttpResponse<String> response = get();
        assertEquals(200, response.statusCode());
        // The header carries the name passed to setFile, in quotes.
        assertTrue(response.headers().firstValue("Content-Disposition").orElseThrow()
                .contains("\"layout.touchosc\""));
        // The body is the index.xml text, not the zip bytes.
        assertEquals("<layout v1/>", response.body());

        long time = layout.lastModified();
        zip(layout, "<layout v2/>");
        // Moves the modification time 10 s ahead so it surely differs from the first version's;
        // the next GET must return the new contents without another setFile.
        assertTrue(layout.setLastModified(time + 10_000));
        assertEquals("<layout v2/>", get().body());

        // A file that is not a zip is served as it stands.
        File plain = Files.writeString(dir.resolve("plain.touchosc"), "not zipped").toFile();
        service.setFile("plain.touchosc", plain.toURI().toURL());
        assertEquals("not zipped", get().body());
    }

    @Test
    void oscSentToItsPortReachesTheReceiver() throws Exception {
        OscMessage sent = new OscMessage("/1/fader1", new Object[]{0.5f});
        // try-with-resources closes the client once its one packet is sent.
        try (OscDatagramClient client = new OscDatagramClient()) {
            client.send(sent, InetAddress.getLoopbackAddress(), oscPort);
        }
        // Waits up to five seconds; a null on timeout fails the equality.
        assertEquals(sent, messages.poll(5, TimeUnit.SECONDS));
    }
}
