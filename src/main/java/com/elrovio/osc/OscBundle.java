package com.elrovio.osc;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * An OSC Bundle.
 */
public class OscBundle extends OscPacket {

    /**
     * Held by reference, not copied. elements() returns this same list, so changes made by either
     * side show up in the bundle.
     */
    private List<OscPacket> list;
    /**
     * Java epoch milliseconds. The server compares it with System.currentTimeMillis(), and
     * toString formats it as a Date.
     */
    private long time;

    /**
     * Constructs a new Bundle with the given element list and time.
     *
     * @param time bundle time
     * @param list the bundle's element list
     */
    public OscBundle(long time, List<OscPacket> list) {
        this.list = Objects.requireNonNull(list, "list");
        this.time = time;
    }

    /**
     * Returns the requested execution time.
     *
     * @return the requested execution time
     */
    public long getTime() {
        return time;
    }

    /**
     * Returns the list contained in this Bundle.
     *
     * @return the list contained in this Bundle
     */
    public List<OscPacket> elements() {
        return list;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OscBundle)) {
            return false;
        }

        OscBundle bundle = (OscBundle) obj;
        // Only time and elements count here. The creation timestamp and the remote address are
        // ignored.
        return (getTime() == bundle.getTime()) &&
                elements().equals(bundle.elements());
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(getTime(), elements());
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("OscBundle[")
                .append("time=").append(new Date(getTime()))
                .append(", elements=").append(elements())
                .append(']');
        return buf.toString();
    }
}
