/*
 * Checks the two OscMessage constructors: one infers the type tag string from the arguments' Java
 * types, the other takes tags explicitly, and malformed input must throw IllegalArgumentException.
 */
package com.elrovio.osc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.util.Date;
import org.junit.jupiter.api.Test;

/**
 * The rules an {@link OscMessage} is built by.
 */
class OscMessageTest {

    @Test
    void typeTagsAreInferredFromJavaValues() {
        OscMessage msg = new OscMessage("/all", new Object[]{
            1, 2f, "s", new byte[]{1}, 3L, new Date(0), 4.0, Color.RED, null, true, false});
        // Tags follow argument order: Integer i, Float f, String s, byte[] b, Long h, Date t,
        // Double d, Color r, null N, true T and false F.
        assertEquals("ifsbhtdrNTF", msg.getTypes());
    }

    @Test
    void badMessagesThrow() {
        // Rejected cases in order: an address without a leading slash, a null address, two tags
        // for only one argument, and a Short, for which no tag is inferred.
        assertThrows(IllegalArgumentException.class, () -> new OscMessage("no/slash", null));
        assertThrows(IllegalArgumentException.class, () -> new OscMessage(null, "", null));
        assertThrows(IllegalArgumentException.class,
                () -> new OscMessage("/a", "ii", new Object[]{1}));
        assertThrows(IllegalArgumentException.class,
                () -> new OscMessage("/a", new Object[]{(short) 1}));
    }
}
