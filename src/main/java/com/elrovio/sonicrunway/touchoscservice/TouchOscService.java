package com.elrovio.sonicrunway.touchoscservice;

import com.apple.dnssd.DNSRecord;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.elrovio.osc.OscBundle;
import com.elrovio.osc.OscDatagramServer;
import com.elrovio.osc.OscMessage;
import com.elrovio.osc.OscPacketReceiver;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A TouchOSC server and Bonjour whatnot.
 */
public final class TouchOscService implements Closeable {
    private static final Logger logger =
        Logger.getLogger(TouchOscService.class.getSimpleName());

    private static final int BUFFER_SIZE = 8192;
    private static final String TOUCHOSCEDITOR_SERVICE =
        "_touchosceditor._tcp";
    private static final int TOUCHOSCEDITOR_PORT = 9658;
    private static final String OSC_SERVICE = "_osc._udp";

    public static final int DEFAULT_OSC_PORT = 8000;

    /** A do-nothing null registration. */
    private static final DNSSDRegistration NULL_REGISTRATION =
        new DNSSDRegistration() {
            @Override
            public DNSRecord getTXTRecord() throws DNSSDException {
                return null;
            }
            @Override
            public DNSRecord addRecord(int flags, int rrType, byte[] rData, int ttl) throws DNSSDException {
                return null;
            }
            @Override
            public void stop() {
            }
        };
    
    /** The shared listener for registration notifications. */
    private static final RegisterListener registerListener =
        new RegisterListener() {
            @Override
            public void serviceRegistered(DNSSDRegistration registration,
                                          int flags,
                                          String serviceName,
                                          String regType,
                                          String domain) {
                logger.info("Service registered: (0x" + Integer.toHexString(flags) + ") "
                    + serviceName + " " + regType + " " + domain);
            }
            @Override
            public void operationFailed(DNSSDService service, int errorCode) {
                logger.warning("Registration failed: " + errorCode);
            }
        };
    
    /** The HTTP server. */
    private HttpServer httpServer;

    /** The editor services registration. */
    private DNSSDRegistration editorRegistration;

    /** The OSC services registration. */
    private DNSSDRegistration oscRegistration;

    /** The name of the layout. */
    private String fileName;

    /** The original layout file URL. */
    private URL originalFile;

    /** The URL of the layout file. */
    private URL file;

    /** The length of the file. */
    private long fileSize;

    /** The file mod time. */
    private long fileTime;

    /** The OSC server. */
    private OscDatagramServer oscServer;
    
    /**
     * Default constructor.
     * Uses the default port.
     * 
     * @param receiver the optional OSC packet receiver, can be {@code null}
     */
    public TouchOscService(OscPacketReceiver receiver) throws IOException {
        this(receiver, DEFAULT_OSC_PORT);
    }
    
    /**
     * Constructor.
     * 
     * @param receiver the optional OSC packet receiver, can be {@code null}
     * @param oscPort the OSC service port
     */
    public TouchOscService(OscPacketReceiver receiver, int oscPort)
            throws IOException {
        // Start the service
        try {
            // A backlog of -1 asks for the system default.
            httpServer = HttpServer.create(
                new InetSocketAddress(TOUCHOSCEDITOR_PORT), -1);
            httpServer.createContext("/", new FileHandler());
            // A null executor runs every request on the server's own thread, so requests are
            // handled one at a time and the reload in FileHandler never overlaps another request.
            httpServer.setExecutor(null);
            httpServer.start();
            logger.info("Started HTTP server on port " + TOUCHOSCEDITOR_PORT);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error starting HTTP server", ex);
        }
        
        // Without a receiver no OSC socket is opened, but the OSC service is still advertised
        // below on oscPort.
        if (receiver != null) {
            try {
                oscServer = new OscDatagramServer(oscPort, true, receiver, null);
                logger.info("Started OSC server on port " + oscPort);
            } catch (SocketException ex) {
                logger.log(Level.SEVERE, "Error starting OSC server", ex);
            }
        }
        
        // Register with Bonjour ("Rendezvous")
        String host = InetAddress.getLocalHost().getHostName().split("\\.")[0];
        // Services are advertised under the first label of the host name, e.g. "studio.local"
        // becomes "studio".
        editorRegistration = register(host, TOUCHOSCEDITOR_SERVICE,
            TOUCHOSCEDITOR_PORT);
        oscRegistration = register(host, OSC_SERVICE, oscPort);
    }

    /**
     * Serves a layout file and logs the OSC received.
     *
     * @param args the layout file path, then an optional OSC port
     * @throws IOException if the service can't start or the file can't be read
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: TouchOscService <layout file> [OSC port]");
            System.exit(1);
        }
        int oscPort = (args.length > 1) ? Integer.parseInt(args[1]) : DEFAULT_OSC_PORT;
        TouchOscService service = new TouchOscService(new OscPacketReceiver() {
            @Override
            public void oscMessage(OscMessage message) {
                logger.info("Received " + message);
            }
            @Override
            public void oscBundle(OscBundle bundle) {
                logger.info("Received " + bundle);
            }
            @Override
            public void oscParseError(SocketAddress sender, byte[] data, int off, int len) {
                logger.warning("Could not parse " + len + " bytes from " + sender);
            }
        }, oscPort);
        Runtime.getRuntime().addShutdownHook(new Thread(service::close));
        File file = new File(args[0]);
        service.setFile(file.getName(), file.toURI().toURL());
    }

    /**
     * Attempts to register a service.  The returned object is never
     * {@code null}.
     * 
     * @param service the service name
     * @param type the service type, should end in "_tcp" or "_udp"
     * @param port the port
     * @return a valid registration, non-{@code null}
     */
    private DNSSDRegistration register(String service,
                                       String type,
                                       int port) {
        try {
            return DNSSD.register(service, type, port, registerListener);
        } catch (DNSSDException ex) {
            logger.log(Level.WARNING,
                "Could not register " + type + " service", ex);
            // Returning the no-op registration lets close() call stop() on both registrations
            // without null checks.
            return NULL_REGISTRATION;
        }
    }

    /**
     * Stops listening and tries to unregister.
     */
    @Override
    public void close() {
        try {
            // Each shutdown step has its own try, so a failure in one still lets the rest run.
            editorRegistration.stop();
        } catch (RuntimeException ex) {
            logger.log(Level.WARNING, "Error stopping editor registration", ex);
        }
        try {
            oscRegistration.stop();
        } catch (RuntimeException ex) {
            logger.log(Level.WARNING, "Error stopping OSC registration", ex);
        }
        try {
            httpServer.stop(0);
        } catch (RuntimeException ex) {
            logger.log(Level.WARNING, "Error stopping HTTP server", ex);
        }
        if (oscServer != null) {
            try {
                oscServer.close();
            } catch (RuntimeException ex) {
                logger.log(Level.WARNING, "Error stopping OSC server", ex);
            }
        }
    }
    
    /**
     * Sets the file to serve, replacing any existing file.  If the
     * file is zipped, attempts to unzip it.
     * 
     * @param name the file name sent to clients, not {@code null}
     * @param url the file URL, not {@code null}
     * @exception IllegalArgumentException if the file size is negative
     */
    public void setFile(String name, URL url) throws IOException {
        Objects.requireNonNull(name, "fileName");
        Objects.requireNonNull(url, "file");
        
        fileName = name;
        originalFile = url;
        // The file starts as the given URL and is only swapped for a temp copy if the data unzips.
        file = url;
        
        URLConnection conn = url.openConnection();
        // getContentLength reports -1 when the length is unknown or exceeds Integer.MAX_VALUE, and
        // that is rejected below.
        fileSize = conn.getContentLength();
        if (fileSize < 0) {
            throw new IllegalArgumentException("Negative file size: " + fileSize);
        }
        // getLastModified gives 0 when unknown, so FileHandler then never sees a newer time and
        // never reloads.
        fileTime = conn.getLastModified();
        
        logger.info("File set to: name=\"" + name + "\", url=\"" + url + "\", lastMod=" + new Date(fileTime));
        
        // Check for zipped file
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(conn.getInputStream()))) {
            ZipEntry zipEntry = zin.getNextEntry();
            if (zipEntry != null) {
                File temp = File.createTempFile("touchosc", ".touchosc");
                // Each reload makes a new temp file, and all of them are removed only when the JVM
                // exits.
                temp.deleteOnExit();

                try (OutputStream out = new FileOutputStream(temp)) {
                    copy(zin, out);
                    out.flush();
                }
                
                file = temp.toURI().toURL();
                // The size now counts the unzipped bytes, which FileHandler sends as the
                // Content-Length.
                fileSize = temp.length();
            }
        } catch (IOException ex) {
            // A read failure here keeps the values set above, so the data is served as fetched.
            logger.log(Level.WARNING, "Could not process as zip file", ex);
        }
    }
    
    /**
     * Copies the data from {@code in} to {@code out}.
     * 
     * @return the number of bytes copied
     */
    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int n;
        long count = 0;
        // With a non-empty buffer, read returns at least one byte or -1, so the loop ends only at
        // end of stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            count += n;
        }
        return count;
    }
    
    /** Handles serving the file. */
    private final class FileHandler implements HttpHandler {
        /**
         * Serves the file, if one is available, or an empty 404.
         */
        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            logger.info("TouchOSC layout request: From: "
                    + httpExchange.getRemoteAddress() + "\n"
                    + "  " + httpExchange.getRequestMethod() + " "
                    + httpExchange.getRequestURI() + " "
                    + httpExchange.getProtocol() + "\n"
                    + "  " + httpExchange.getRequestHeaders().entrySet());
            
            // Before setFile is first called there is nothing to serve, and -1 sends the 404 with
            // no body.
            if (file == null) {
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            } else {
                // Check for changes
                try {
                    URLConnection conn = originalFile.openConnection();
                    // The original URL is rechecked on every request, so edits to the layout are
                    // picked up and re-unzipped without a restart.
                    if (conn.getLastModified() > fileTime) {
                        // Reset to pick up the file
                        setFile(fileName, originalFile);
                    }
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Could not look at original file date", ex);
                }
                
                Headers headers = httpExchange.getResponseHeaders();
                headers.add("Content-Type", "application/touchosc");
                headers.add("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                // The length must match the bytes written. A fileSize of 0 would make the exchange
                // use chunked encoding rather than an empty body.
                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, fileSize);

                try (InputStream in = file.openStream()) {
                    OutputStream out = httpExchange.getResponseBody();
                    copy(in, out);
                    out.flush();
                }
            }
            // Closing the exchange ends the response in both branches.
            httpExchange.close();
        }
    }
}
