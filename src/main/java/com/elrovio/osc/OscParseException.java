package com.elrovio.osc;

/**
 * Thrown when packet data can't be parsed as OSC.
 */
public class OscParseException extends Exception {

    /** The offset in the packet data where parsing failed. */
    private final int offset;

    /**
     * Constructs a new exception.
     *
     * @param message the detail message
     * @param offset the offset in the packet data where parsing failed
     */
    public OscParseException(String message, int offset) {
        super(message + " at offset " + offset);
        this.offset = offset;
    }

    /**
     * Returns the offset in the packet data where parsing failed.
     *
     * @return the offset in the packet data where parsing failed
     */
    public int getOffset() {
        return offset;
    }
}
