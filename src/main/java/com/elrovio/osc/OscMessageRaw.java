package com.elrovio.osc;

import java.util.Arrays;
import java.util.Objects;

/**
 * An OSC message for when there is no conversion from native
 * types to Java types. This allows other classes to serialise
 * data in their own way.
 */
public class OscMessageRaw extends OscPacket {

    /** Empty data. */
    private static final byte[] EMPTY_DATA = new byte[0];

    /** Address of this message. */
    private String address;

    /** The type string; this is used for serialisation. */
    private String types;

    /** Data for the message. */
    private byte[] data;

    /** Index into the data at which bytes are appended. */
    private int writeOffset;

    /**
     * Constructs a new Message with the given address, types, and
     * data.
     *
     * @param address the message address; must start with '/'
     * @param types the types String; if null then it is treated as
     *        empty
     * @param data arbitrary data; this array is used directly, not
     *        copied; if null then it is treated as empty
     * @throws IllegalArgumentException if the address doesn't start with
     *         '/'
     * @see OscMessage#OscMessage(String,Object[])
     */
    public OscMessageRaw(String address, String types, byte[] data) {
        // Only the leading '/' is checked: "/" alone passes, while null and "" throw.
        if (address == null || !address.startsWith("/")) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        if (types == null) {
            types = "";
        }
        if (data == null) {
            // This shared array has length zero, so any write to a message built with null data
            // throws.
            data = EMPTY_DATA;
        }
        this.address = address;
        this.types = types;
        // Used directly, so writes land in the caller's array.
        this.data = data;
    }

    /**
     * Returns the address of this Message.
     *
     * @return the address of this Message
     */
    public String getAddress() {
        return address;
    }

    /**
     * Returns the type string of this Message.
     *
     * @return the type string of this Message
     */
    public String getTypes() {
        return types;
    }

    /**
     * Returns the raw data, i.e., arguments, of this Message.
     *
     * @return the raw data, i.e., arguments, of this Message
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the number of bytes in the data array that are considered
     * valid.
     *
     * @param size the number of bytes that are valid
     * @throws IndexOutOfBoundsException if the size is out of the range
     *         of the data array's bounds
     */
    public void setDataSize(int size) {
        // size may equal data.length, meaning the array is full. The value also sets where the
        // next write goes.
        if (size < 0 || data.length < size) {
            throw new IndexOutOfBoundsException("Size out of range: " + size);
        }
        writeOffset = size;
    }

    /**
     * Returns the number of bytes in the data array that are considered
     * valid.
     *
     * @return the number of bytes in the data array that are considered
     *         valid
     */
    public int getDataSize() {
        return writeOffset;
    }

    /**
     * Writes an int to the internal data array. This does not do any
     * range checking.
     *
     * @param v the int value to write
     */
    public void writeInt(int v) {
        // Big-endian: 0x01020304 writes 01 02 03 04 and advances the offset by 4. Writing past the
        // array's end throws ArrayIndexOutOfBoundsException, and any bytes that fit are already
        // stored.
        data[writeOffset++] = (byte)(v >> 24);
        data[writeOffset++] = (byte)(v >> 16);
        data[writeOffset++] = (byte)(v >> 8);
        data[writeOffset++] = (byte)(v);
    }

    /**
     * Writes a long to the internal data array. This does not do any
     * range checking.
     *
     * @param v the long value to write
     */
    public void writeLong(long v) {
        // The high 32 bits go first, so the whole long is written as 8 big-endian bytes.
        writeInt((int)(v >> 32));
        writeInt((int)v);
    }

    /**
     * Writes a float to the internal data array. This does not do any
     * range checking.
     *
     * @param v the float value to write
     */
    public void writeFloat(float v) {
        // The IEEE 754 bits are written as a big-endian int, taking 4 bytes.
        writeInt(Float.floatToIntBits(v));
    }

    /**
     * Writes a double to the internal data array. This does not do any
     * range checking.
     *
     * @param v the double value to write
     */
    public void writeDouble(double v) {
        // The IEEE 754 bits are written as a big-endian long, taking 8 bytes.
        writeLong(Double.doubleToLongBits(v));
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OscMessageRaw)) {
            return false;
        }

        OscMessageRaw msg = (OscMessageRaw) obj;
        return getAddress().equals(msg.getAddress()) &&
                getTypes().equals(msg.getTypes()) &&
                // Only the valid bytes count, not the spare room after them.
                Arrays.equals(getData(), 0, getDataSize(), msg.getData(), 0, msg.getDataSize());
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(getAddress(), getTypes(),
                Arrays.hashCode(Arrays.copyOf(getData(), getDataSize())));
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("OscMessageRaw[")
                .append(address)
                .append(", ")
                .append(getTypes())
                .append(", size=")
                .append(getData().length)
                .append(']');
        return buf.toString();
    }
}
