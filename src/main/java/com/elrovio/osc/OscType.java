package com.elrovio.osc;

/**
 * Enumeration of special types for OSC packet arguments.
 */
public enum OscType {
    INFINITUM,
    ARRAY_START,
    ARRAY_END,
}
