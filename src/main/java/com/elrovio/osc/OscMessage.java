package com.elrovio.osc;

import java.awt.Color;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * An OSC Message.
 */
public class OscMessage extends OscPacket {

    /** Empty arguments. */
    private static final Object[] EMPTY_ARGS = new Object[0];

    /** Address of this message. */
    private String address;

    /** The type string; this is used for serialisation. */
    private String types;

    /** Arguments, corresponding to the types. */
    private Object[] args;

    /**
     * Constructs a new Message with the given address, types, and
     * arguments. The types String must be valid as in the OSC Type Tag
     * String, and the arguments must be the appropriate Java types.
     *
     * @param address the message address; must start with '/'
     * @param types the types String; if null then it is treated as
     *        empty; the number of arguments must equal the length of
     *        this String
     * @param args the arguments; if null then it is treated as empty;
     *        if its length doesn't match the length of 'types' an
     *        exception is thrown
     * @throws IllegalArgumentException if the address doesn't start with
     *         '/', or if the number of arguments doesn't match the
     *         length of the types string
     * @see #OscMessage(String,Object[])
     */
    public OscMessage(String address, String types, Object[] args) {
        // Only the leading '/' is checked: "/" alone passes, while null and "" throw.
        if (address == null || !address.startsWith("/")) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        if (types == null) {
            types = "";
        }
        if (args == null) {
            args = EMPTY_ARGS;
        }
        // Only the counts are compared. The type characters and the Java types of the arguments
        // aren't checked; for example, types "if" needs exactly two arguments of any kind.
        if (types.length() != args.length) {
            throw new IllegalArgumentException(
                    "Types length must match arguments length");
        }
        this.address = address;
        this.types = types;
        // The array is stored as given, not copied.
        this.args = args;
    }

    /**
     * Constructs a new Message with the given address, and arguments.
     * The types String is created automatically from the arguments.
     *
     * <p>Java types for OSC type tags are handled as follows.</p>
     *
     * <ul>
     * <li>{@code Integer}: int32
     * <li>{@code Float}: float32
     * <li>{@code String}: string
     * <li>{@code byte[]}: blob
     * <li>{@code Long}: int64
     * <li>{@link Date}: time tag
     * <li>{@code Double}: double
     * <li>{@link java.awt.Color}: RGBA colour
     * <li>{@code null}: the nil type
     * <li>{@code Boolean.TRUE}: true
     * <li>{@code Boolean.FALSE}: false
     * </ul>
     *
     * @param address the message address; must start with '/'
     * @param args the arguments; may be null
     * @throws IllegalArgumentException if the address doesn't start
     *         with '/', or if an argument's type is not recognized
     */
    public OscMessage(String address, Object[] args) {
        if (address == null || !address.startsWith("/")) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        // A null array gives no arguments and an empty type string.
        if (args == null) {
            this.args = EMPTY_ARGS;
            this.types = "";
        } else {
            char type;
            // One tag per argument; for example, {1, "a", null, true} gives "isNT".
            StringBuilder typesBuf = new StringBuilder(args.length);
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                // null is checked first because every instanceof test is false for it, and it
                // would otherwise reach the error branch.
                if (arg == null) {
                    type = 'N';
                } else if (arg instanceof Integer) {
                    type = 'i';
                } else if (arg instanceof Float) {
                    type = 'f';
                } else if (arg instanceof String) {
                    type = 's';
                } else if (arg instanceof byte[]) {
                    type = 'b';
                } else if (arg instanceof Long) {
                    type = 'h';
                } else if (arg instanceof Date) {
                    type = 't';
                } else if (arg instanceof Double) {
                    type = 'd';
                } else if (arg instanceof Color) {
                    type = 'r';
                } else if (Boolean.TRUE.equals(arg)) {
                    // equals is used rather than instanceof so that each Boolean value maps to its
                    // own tag.
                    type = 'T';
                } else if (Boolean.FALSE.equals(arg)) {
                    type = 'F';
                } else {
                    // Any other type, such as Short or Character, is rejected.
                    throw new IllegalArgumentException("Type not recognized: element " + i);
                }
                typesBuf.append(type);
            }
            // Stored without copying, so later changes to the array alter this message's arguments
            // but not its types.
            this.args = args;
            this.types = typesBuf.toString();
        }
        this.address = address;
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
     * Returns the arguments of this Message.
     *
     * @return the arguments of this Message
     */
    public Object[] getArgs() {
        return args;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OscMessage)) {
            return false;
        }

        OscMessage msg = (OscMessage) obj;
        // The creation timestamp and the remote address take no part in equality.
        return getAddress().equals(msg.getAddress()) &&
                getTypes().equals(msg.getTypes()) &&
                // deep since arguments can be arrays
                Arrays.deepEquals(getArgs(), msg.getArgs());
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(getAddress(), getTypes(), Arrays.deepHashCode(getArgs()));
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("OscMessage[")
                .append(address)
                .append(", ")
                .append(getTypes())
                .append(", ")
                .append(Arrays.asList(getArgs()))
                .append(']');
        return buf.toString();
    }
}
