package com.elrovio.osc;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A static OSC packet parser.
 */
public final class OscPacketParser {

    private static final byte[] BUNDLE_STRING =
            { '#', 'B', 'U', 'N', 'D', 'L', 'E', '\0' };

    // Relative to 1 Jan, 1900; in milliseconds
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L * 1000L;

    // Start of the second NTP era (7 Feb, 2036 06:28:16 UTC), relative to 1970; in milliseconds
    private static final long OFFSET_1970_TO_2036 = 2085978496000L;

    public static void main(String[] args) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        System.out.println(cal.getTimeInMillis());
        cal.set(2036, Calendar.FEBRUARY, 7, 6, 28, 16);
        System.out.println(cal.getTimeInMillis());
    }

    private OscPacketParser() {
    }

    /**
     * Writes a packet to a stream.
     * @param out the out stream
     * @param packet the packet to write
     * @throws IOException if there was an I/O error while writing
     */
    public static void write(DataOutput out, OscPacket packet) throws IOException {
        if (packet instanceof OscBundle) {
            OscBundle bundle = (OscBundle) packet;

            // Bundle string
            out.write(BUNDLE_STRING);
            // Time tag
            out.writeLong(timeToNtpTime(bundle.getTime()));

            for (OscPacket p : bundle.elements()) {
                // Size
                out.writeInt(getSize(p));
                // Packet
                write(out, p);
            }
        } else if (packet instanceof OscMessage) {
            OscMessage message = (OscMessage) packet;

            // Address
            writeString(out, message.getAddress());

            // Types
            String types = message.getTypes();
            Object[] args = message.getArgs();
            writeString(out, ","/*type_tag*/.concat(types));

            // Args
            for (int i = 0; i < types.length(); i++) {
                Object arg = args[i];
                char type = types.charAt(i);
                switch (type) {
                    case 's':
                    case 'S':
                        writeString(out, (String) arg);
                        break;
                    case 'i':
                    case 'c':
                        out.writeInt((Integer) arg);
                        break;
                    case 'f':
                        out.writeFloat((Float) arg);
                        break;
                    case 'd':
                        out.writeDouble((Double) arg);
                        break;
                    case 'h':
                        out.writeLong((Long) arg);
                        break;
                    case 'b': {
                        byte[] blob = (byte[]) arg;
                        out.writeInt(blob.length);
                        out.write(blob);
                        // Write padding zeroes to 4-byte alignment
                        if ((blob.length & 3) != 0) {
                            for (int j = 4 - (blob.length & 3); --j >=0;) {
                                out.write(0);
                            }
                        }
                        break;
                    }
                    case 't':
                        out.writeLong(timeToNtpTime(((Date) arg).getTime()));
                        break;
                    case 'm':
                        out.write((byte[]) arg);
                        break;
                    case 'r':
                        // OSC sends RGBA; Color holds ARGB.
                        out.writeInt(Integer.rotateLeft(((Color) arg).getRGB(), 8));
                        break;
                    case 'T':
                    case 'F':
                    case 'N':
                    case 'I':
                    case '[':
                    case ']':
                        // No data, and we're done
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown arg type: 0x"
                                + Integer.toHexString(type & 0xff));
                }
            }
        } else if (packet instanceof OscMessageRaw) {
            OscMessageRaw message = (OscMessageRaw) packet;
            writeString(out, message.getAddress());
            writeString(out, ","/*type_tag*/.concat(message.getTypes()));
            // Only the valid part of the data
            out.write(message.getData(), 0, message.getDataSize());
        }
    }

    /**
     * Returns the size in bytes for some arguments indicated by a type tag.
     *
     * @param types the types
     * @return the size of the arguments in bytes
     */
    public static int getArgumentsSizeForTypes(String types) {
        // No need for size: address, type tag string
        int size = 0;

        // Args
        for (int i = 0; i < types.length(); i++) {
            char type = types.charAt(i);
            switch (type) {
                case 's':
                case 'S':
                    // We may know this, but we need the string, which we
                    // don't have, so we can't do anything here
                    throw new IllegalArgumentException("Cannot determine size for strings");
                case 'i':
                case 'c':
                case 'f':
                case 'r':
                case 'm':
                    size += 4;
                    break;
                case 'h':
                case 'd':
                case 't':
                    size += 8;
                    break;
                case 'b':
                    // The size of the blob is unknown
                    throw new IllegalArgumentException("Cannot determine size for blobs");
                case 'T':
                case 'F':
                case 'N':
                case 'I':
                case '[':
                case ']':
                    // No data
                    break;
                default:
                    throw new IllegalArgumentException("Unknown arg type: 0x"
                            + Integer.toHexString(type & 0xff));
            }
        }
        return size;
    }

    private static int getSize(OscPacket packet) {
        int size = 0;

        if (packet instanceof OscBundle) {
            OscBundle bundle = (OscBundle) packet;
            // Bundle string
            size += BUNDLE_STRING.length;
            // Time
            size += 8;

            for (OscPacket element : bundle.elements()) {
                // Size tag
                size += 4;
                size += getSize(element);
            }
        } else if (packet instanceof OscMessage) {
            OscMessage message = (OscMessage) packet;
            // Address: string length
            size += message.getAddress().length();
            // Padding for alignment
            size += 4 - (message.getAddress().length() & 3);

            // Types
            String types = message.getTypes();
            Object[] args = message.getArgs();
            size += 1 + types.length();     // ','
            size += 4 - ((1 + types.length()) & 3); // with padding

            for (int i = 0; i < types.length(); i++) {
                Object arg = args[i];
                char type = types.charAt(i);
                switch (type) {
                    case 's':
                    case 'S':
                        size += getStringSkip(((String) arg).length());
                        break;
                    case 'i':
                    case 'c':
                        size += 4;
                        break;
                    case 'f':
                    case 'r': // Internally an int
                        size += 4;
                        break;
                    case 'h':
                    case 'd':
                        size += 8;
                        break;
                    case 'b': {
                        // 4-byte int size followed by data
                        byte[] blob = (byte[]) arg;
                        size += 4;
                        size += blob.length;
                        // 4-byte alignment
                        if ((blob.length & 3) != 0) {
                            size += 4 - (blob.length & 3);
                        }
                        break;
                    }
                    case 't':
                        size += 8;
                        break;
                    case 'm':
                        size += ((byte[]) arg).length;
                        break;
                    case 'T':
                    case 'F':
                    case 'N':
                    case 'I':
                    case '[':
                    case ']':
                        // No data
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown arg type: 0x"
                                + Integer.toHexString(type & 0xff));
                }
            }
        } else if (packet instanceof OscMessageRaw) {
            OscMessageRaw message = (OscMessageRaw) packet;
            size += getStringSkip(message.getAddress().length());
            size += getStringSkip(1 + message.getTypes().length());    // ','
            size += message.getDataSize();
        }
        return size;
    }

    private static void writeString(DataOutput out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 4 - (s.length() & 3); --i >= 0;) {
            out.write(0);
        }
    }

    /**
     * Parses a packet from the byte array.
     *
     * @param packetData the data containing the packet
     * @param off the offset in the data
     * @param len the length of the packet in bytes
     * @return the parsed packet
     *
     * @throws OscParseException if there was a parsing error
     */
    public static OscPacket parse(byte[] packetData, int off, int len)
            throws OscParseException {
        if (((len & 3) != 0) || (len <= 0)) {
            throw new OscParseException("Length must be a positive multiple of 4", off);
        }

        final int end = off + len;
        if (isBundle(packetData, off, end)) {    // Bundle
            off += BUNDLE_STRING.length;

            List<OscPacket> list = new ArrayList<>();
            OscBundle bundle = new OscBundle(ntpTimeToTime(getLong(packetData, off)), list);
            off += 8;

            int size;
            while (off < end) {
                size = getInt(packetData, off);
                off += 4;

                if (size > end - off) {
                    throw new OscParseException("Unexpected bundle element end", off);
                }

                list.add(parse(packetData, off, size));
                off += size;
            }

            return bundle;
        } else {    // Message
            if (packetData[off] != '/') {
                throw new OscParseException("Address pattern must start with a '/'", off);
            }

            // Address
            String address = new String(packetData, off,
                    parseString(packetData, off, end) - off, StandardCharsets.ISO_8859_1);
            // Only the string's length is needed. We're here to parse
            // it after all. There's no need for recalculation.
            off += getStringSkip(address.length());

            // Types
            String types = null;
            Object[] args = null;
            if ((off < end) && (packetData[off] == ','/*type_tag*/)) {
                // String: ',' + type string + '\0'
                int typeTagStart = off;
                int typeTagEnd = parseString(packetData, off, end);
                // [typeTagEnd - typeTagStart] gives the number of bytes in the
                // type tag string.
                // ',' not included, and '\0' excluded
                types = new String(packetData, typeTagStart + 1,
                        typeTagEnd - typeTagStart - 1, StandardCharsets.ISO_8859_1);
                off += getStringSkip(typeTagEnd - typeTagStart);

                args = new Object[typeTagEnd - typeTagStart - 1];

                // Arguments
                parseArgs(packetData, off, end, typeTagStart + 1, args);
            }

            return new OscMessage(address, types, args);
        }
    }

    /**
     * Parses a packet from the byte array, returning a "lite" packet.
     *
     * @param packetData the data containing the packet
     * @param off the offset in the data
     * @param len the length of the packet in bytes
     * @return the parsed packet
     *
     * @throws OscParseException if there was a parsing error
     */
    public static OscPacket parseRaw(byte[] packetData, int off, int len)
            throws OscParseException {
        if (((len & 3) != 0) || (len <= 0)) {
            throw new OscParseException("Length must be a positive multiple of 4", off);
        }

        final int end = off + len;
        if (isBundle(packetData, off, end)) {    // Bundle
            off += BUNDLE_STRING.length;

            List<OscPacket> list = new ArrayList<>();
            OscBundle bundle = new OscBundle(ntpTimeToTime(getLong(packetData, off)), list);
            off += 8;

            int size;
            while (off < end) {
                size = getInt(packetData, off);
                off += 4;

                if (size > end - off) {
                    throw new OscParseException("Unexpected bundle element end", off);
                }

                list.add(parseRaw(packetData, off, size));
                off += size;
            }

            return bundle;
        } else {    // Message
            if (packetData[off] != '/') {
                throw new OscParseException("Address pattern must start with a '/'", off);
            }

            // Address
            String address = new String(packetData, off,
                    parseString(packetData, off, end) - off, StandardCharsets.ISO_8859_1);
            // Only the string's length is needed. We're here to parse
            // it after all. There's no need for recalculation.
            off += getStringSkip(address.length());

            // Types
            String types = null;
            if ((off < end) && (packetData[off] == ','/*type_tag*/)) {
                // String: ',' + type string + '\0'
                int typeTagStart = off;
                int typeTagEnd = parseString(packetData, off, end);
                // [typeTagEnd - typeTagStart] gives the number of bytes in the
                // type tag string.
                // ',' not included, and '\0' excluded
                types = new String(packetData, typeTagStart + 1,
                        typeTagEnd - typeTagStart - 1, StandardCharsets.ISO_8859_1);
                off += getStringSkip(typeTagEnd - typeTagStart);

                // Parse arguments, but don't use what's parsed
                parseArgsRaw(packetData, off, end, typeTagStart + 1, typeTagEnd - typeTagStart - 1);
            }

            return new OscMessageRaw(address, types, packetData);
        }
    }

    // typeTagStart is the offset of the first argument type
    private static int parseArgsRaw(byte[] packetData, int off, int end, int typeTagStart, int len)
            throws OscParseException {
        for (int argsIndex = 0; argsIndex < len; argsIndex++) {
            // No end check here: tags without data may come at the end, and each data-bearing
            // case checks its own bounds.
            byte type = packetData[typeTagStart++];   // Next type char

            // Actual argument
            switch (type) {
                case 's':   // String
                case 'S':   // "Alternate"
                {
                    int stringLen = parseString(packetData, off, end) - off;
                    off += getStringSkip(stringLen);
                    break;
                }
                case 'i':   // 32-bit int
                case 'f':   // 32-bit float
                case 'r':   // 32-bit int (internally)
                case 'c':   // 32-bit char
                case 'm':   // 4-byte MIDI
                    if (end - off < 4) {
                        throw new OscParseException("Unexpected arg end", off);
                    }
                    off += 4;
                    break;
                case 'h':   // 64-bit int
                case 't':   // 64-bit time tag
                case 'd':   // Double-precision float
                    if (off + 8 > end) {
                        throw new OscParseException("Unexpected " +
                                (type == 'd' ? "double" : (type == 't' ? "timestamp" : "long"))
                                +  " arg end", off);
                    }
                    off += 8;
                    break;
                case 'b': {  // 32-bit blob size and data
                    int size = getInt(packetData, off);
                    off += 4;

                    // Bounds check
                    if (size < 0 || end - off < size) {
                        throw new OscParseException("Unexpected blob arg end", off);
                    }

                    off += size;
                    // Skip to 4-byte alignment
                    if ((size & 3) != 0) {
                        off += 4 - (size & 3);
                    }
                    break;
                }
                case 'T':   // True
                case 'F':   // False
                case 'N':   // Nil
                case 'I':   // Infinity
                case '[':   // Array begin (untagged only)
                case ']':   // Array end (untagged only)
                    // No data
                    break;
                default:
                    throw new OscParseException("Unknown arg type: 0x"
                            + Integer.toHexString(type & 0xff), --typeTagStart);
            }
        }
        return off;
    }

    private static int parseArgs(byte[] packetData, int off, int end, int typeTagStart, Object[] args)
            throws OscParseException {
        for (int argsIndex = 0; argsIndex < args.length; ) {
            // No end check here: tags without data may come at the end, and each data-bearing
            // case checks its own bounds.
            byte type = packetData[typeTagStart++];   // Next type char

            // Actual argument
            switch (type) {
                case 's':   // String
                case 'S':   // "Alternate"
                {
                    int stringLen = parseString(packetData, off, end) - off;
                    args[argsIndex++] = new String(packetData, off, stringLen, StandardCharsets.ISO_8859_1);
                    off += getStringSkip(stringLen);
                    break;
                }
                case 'i':   // 32-bit int
                case 'c':   // 32-bit char
                    if (end - off < 4) {
                        throw new OscParseException("Unexpected int arg end", off);
                    }
                    args[argsIndex++] = getInt(packetData, off);
                    off += 4;
                    break;
                case 'f': { // 32-bit float
                    if (end - off < 4) {
                        throw new OscParseException("Unexpected float arg end", off);
                    }
                    args[argsIndex++] = Float.intBitsToFloat(getInt(packetData, off));
                    off += 4;
                    break;
                }
                case 'h':   // 64-bit int
                    if (off + 8 > end) {
                        throw new OscParseException("Unexpected long arg end", off);
                    }
                    args[argsIndex++] = getLong(packetData, off);
                    off += 8;
                    break;
                case 't':   // 64-bit time tag
                    if (off + 8 > end) {
                        throw new OscParseException("Unexpected timestamp arg end", off);
                    }
                    args[argsIndex++] = new Date(ntpTimeToTime(getLong(packetData, off)));
                    off += 8;
                    break;
                case 'd':   // Double-precision float
                    if (off + 8 > end) {
                        throw new OscParseException("Unexpected double arg end", off);
                    }
                    args[argsIndex++] = Double.longBitsToDouble(getLong(packetData, off));
                    off += 8;
                    break;
                case 'b': {  // 32-bit blob size and data
                    int size = getInt(packetData, off);
                    off += 4;

                    // Bounds check
                    if (size < 0 || end - off < size) {
                        throw new OscParseException("Unexpected blob arg end", off);
                    }

                    args[argsIndex++] = Arrays.copyOfRange(packetData, off, off + size);

                    off += size;
                    // Skip to 4-byte alignment
                    if ((size & 3) != 0) {
                        off += 4 - (size & 3);
                    }
                    break;
                }
                case 'r':   // 32-bit int (internally)
                    if (end - off < 4) {
                        throw new OscParseException("Unexpected color arg end", off);
                    }
                    args[argsIndex++] = new Color(Integer.rotateRight(getInt(packetData, off), 8), true);
                    off += 4;
                    break;
                case 'T':   // True
                    args[argsIndex++] = true;
                    break;
                case 'F':   // False
                    args[argsIndex++] = false;
                    break;
                case 'N':   // Nil
                    args[argsIndex++] = null;
                    break;
                case 'I':   // Infinity
                    args[argsIndex++] = OscType.INFINITUM;
                    break;
                case 'm':   // 4-byte MIDI
                    if (end - off < 4) {
                        throw new OscParseException("Unexpected MIDI arg end", off);
                    }
                    args[argsIndex++] = Arrays.copyOfRange(packetData, off, off + 4);
                    off += 4;
                    break;
                case '[':   // Array begin (untagged only)
                    args[argsIndex++] = OscType.ARRAY_START;
                    break;
                case ']':   // Array end (untagged only)
                    args[argsIndex++] = OscType.ARRAY_END;
                    break;
                default:
                    throw new OscParseException("Unknown arg type: 0x"
                            + Integer.toHexString(type & 0xff), --typeTagStart);
            }
        }
        return off;
    }

    private static long ntpTimeToTime(long ntpTime) {
        // Unsigned representation
        long seconds = (ntpTime >> 32) & 0xffff_ffffL;
        long fraction = ntpTime & 0xffff_ffffL;

        // Seconds with the topmost bit set are counted from 1900;
        // otherwise they are counted from the 2036 era start.
        final long offset;
        if ((seconds & 0xffff_ffff_8000_0000L) != 0) {
            offset = -OFFSET_1900_TO_1970;
        } else {
            offset = OFFSET_1970_TO_2036;
        }
        // Rounded to nearest, since timeToNtpTime truncates the fraction
        return (seconds * 1000) + offset + ((fraction * 1000 + (1L << 31)) >> 32);
    }

    private static long timeToNtpTime(long time) {
        final long offset;
        final boolean twosComplement;
        if (time < OFFSET_1970_TO_2036) {
            offset = time + OFFSET_1900_TO_1970;
            twosComplement = true;
        } else {
            offset = time - OFFSET_1970_TO_2036;
            twosComplement = false;
        }

        // Milliseconds from zero epoch
        long seconds = offset / 1000;
        long fraction = ((offset % 1000) << 32) / 1000;

        if (twosComplement) {
            // Sign-extend seconds
            seconds |= 0xffff_ffff_8000_0000L;
        }

        return (seconds << 32) | fraction;
    }

    // Gets the number of bytes to skip to get the start of the next argument in
    // an array.
    private static int getStringSkip(int stringLen) {
        return stringLen + 4 - (stringLen & 3);
    }

    // Finds the end of a string argument.
    // off is the offset of the string's first character
    // end is the maximum value of off
    //
    // returns  the offset of the terminator ('\0') byte; it will be less
    //          than 'end'
    private static int parseString(byte[] packetData, int off, int end) throws OscParseException {
        int start = off;
        while (off < end) {
            if (packetData[off] == '\0') {
                return off;
            }
            ++off;
        }
        throw new OscParseException("Unexpected string end", start);
    }

    private static boolean isBundle(byte[] packetData, int off, int end) {
        if (end - off < BUNDLE_STRING.length + 8) {
            return false;
        }

        for (byte b : BUNDLE_STRING) {
            if (packetData[off++] != b) {
                return false;
            }
        }

        return true;
    }

    // Gets a 4-byte int
    private static int getInt(byte[] data, int off) throws OscParseException {
        try {
            return (data[off++] << 24) |
                    ((data[off++] & 0xff) << 16) |
                    ((data[off++] & 0xff) << 8) |
                    (data[off] & 0xff);
        } catch (IndexOutOfBoundsException ex) {
            throw new OscParseException("Unexpected int32 end", off);
        }
    }

    // Gets an 8-byte long
    private static long getLong(byte[] data, int off) throws OscParseException {
        long x = getInt(data, off) & 0xffff_ffffL;
        return x << 32 | (getInt(data, off + 4) & 0xffff_ffffL);
    }
}
