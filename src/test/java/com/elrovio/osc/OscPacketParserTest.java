/*
 * Round-trips packets through their byte form: write serialises to a DataOutputStream, parse reads
 * back from a byte range, and equality with the original is the check. The raw path works
 * differently: an OscMessageRaw is filled by typed write calls into a buffer sized from its tag
 * string, and parseRaw returns one that exposes the address and tags. Malformed input must surface
 * as OscParseException.
 */
package com.elrovio.osc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Writes packets with {@link OscPacketParser#write} and reads them back.
 */
class OscPacketParserTest {

    /**
     * Serialises one packet into a fresh byte array.
     */
    private static byte[] bytes(OscPacket packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OscPacketParser.write(new DataOutputStream(bytes), packet);
        return bytes.toByteArray();
    }

    private static OscPacket roundTrip(OscPacket packet) throws Exception {
        byte[] data = bytes(packet);
        // Parses the whole array, from offset 0 for its full length.
        return OscPacketParser.parse(data, 0, data.length);
    }

    private static void assertParseFails(String data) {
        // ISO-8859-1 maps each char below 256 to a single byte, so the escapes in the test strings
        // become exactly those byte values.
        byte[] bytes = data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertThrows(OscParseException.class, () -> OscPacketParser.parse(bytes, 0, bytes.length));
    }

    @Test
    void messageWithEveryTypeRoundTrips() throws Exception {
        // Ends in tags that carry no data bytes
        OscMessage msg = new OscMessage("/all", "ifsSbhtdrcmI[]FTN", new Object[]{
            1, 2.5f, "str", "alt", new byte[]{1, 2, 3, 4, 5}, 6L, new Date(1700000000123L), 7.5,
            new Color(1, 2, 3, 4), 65, new byte[]{0, (byte) 0x90, 60, 100},
            OscType.INFINITUM, OscType.ARRAY_START, OscType.ARRAY_END, false, true, null});
        // Equality after the trip means each value came back as the same Java type, including the
        // OscType constants used for I, [ and ].
        assertEquals(msg, roundTrip(msg));
    }

    @Test
    void colourTravelsAsRgba() throws Exception {
        // With alpha 0x44, the packet's last four bytes must be red, green, blue and alpha, one
        // byte each.
        OscMessage msg = new OscMessage("/c", new Object[]{new Color(0x11, 0x22, 0x33, 0x44)});
        byte[] data = bytes(msg);
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44},
                Arrays.copyOfRange(data, data.length - 4, data.length));
        assertEquals(msg, OscPacketParser.parse(data, 0, data.length));
    }

    @Test
    void nestedBundleKeepsMillisecondTimes() throws Exception {
        // The 123 and 999 millisecond remainders must survive conversion to the timetag's fraction
        // of a second and back, for both the outer and the nested bundle.
        OscBundle inner = new OscBundle(1700000000123L, List.of(new OscMessage("/b", null)));
        OscBundle outer = new OscBundle(1700000000999L,
                List.of(new OscMessage("/a", new Object[]{"x"}), inner));
        assertEquals(outer, roundTrip(outer));
    }

    @Test
    void rawMessageIsWrittenUpToItsDataSize() throws Exception {
        String types = "ihfd";
        // Room to spare, so only getDataSize() bytes may be written
        OscMessageRaw raw = new OscMessageRaw("/raw", types,
                new byte[OscPacketParser.getArgumentsSizeForTypes(types) + 8]);
        // The writes follow the tag order, since the bytes are laid out in that sequence.
        raw.writeInt(1);
        raw.writeLong(2L);
        raw.writeFloat(3f);
        raw.writeDouble(4.0);

        // Sent inside a bundle, the raw message parses back as an ordinary OscMessage with the
        // same tags and values.
        OscBundle bundle = (OscBundle) roundTrip(new OscBundle(0, List.of(raw)));
        assertEquals(new OscMessage("/raw", types, new Object[]{1, 2L, 3f, 4.0}),
                bundle.elements().get(0));
    }

    @Test
    void parseRawGivesAddressAndTypes() throws Exception {
        byte[] data = bytes(new OscMessage("/r", new Object[]{1, "s", true}));
        OscMessageRaw raw = (OscMessageRaw) OscPacketParser.parseRaw(data, 0, data.length);
        assertEquals("/r", raw.getAddress());
        assertEquals("isT", raw.getTypes());
    }

    @Test
    void argumentsSizeIsKnownOnlyForFixedSizeTags() {
        // i, f, r, m and c take four bytes each and h, d and t take eight; T, F, N, I, [ and ]
        // carry no data, giving 20 + 24 = 44.
        assertEquals(4 * 5 + 8 * 3, OscPacketParser.getArgumentsSizeForTypes("ifrmchdtTFNI[]"));
        // s and b take a length set by their content, so no size follows from the tag alone.
        assertThrows(IllegalArgumentException.class,
                () -> OscPacketParser.getArgumentsSizeForTypes("s"));
        assertThrows(IllegalArgumentException.class,
                () -> OscPacketParser.getArgumentsSizeForTypes("b"));
    }

    @Test
    void badPacketsThrow() {
        // Each input breaks OSC in one way: no terminating null, an address not starting with '/',
        // the unknown tag x, an int tag without its four data bytes, and a bundle element whose
        // size field claims more than the four bytes that follow.
        assertParseFails("/ab");
        assertParseFails("abc\0");
        assertParseFails("/a\0\0,x\0\0");
        assertParseFails("/a\0\0,i\0\0");
        assertParseFails("#bundle\0\0\0\0\0\0\0\0\0\0\0\0\u0064/a\0\0");
    }
}
