/*
 * Drives WiimoteMessages.message with messages whose tags are inferred from their arguments, and
 * logs each listener callback as a line of text in call order. A single list comparison then
 * checks both which callbacks ran and their arguments, while the boolean result of message is
 * checked separately.
 */
package com.elrovio.osc.wii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrovio.osc.OscMessage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Hands Wii messages to {@link WiimoteMessages} and records what the listener is told.
 */
class WiimoteMessagesTest {

    /**
     * Filled in callback order; JUnit creates a new test instance per method, so each test starts
     * with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private final WiimoteListener listener = new WiimoteListener() {
        @Override
        public void wiimoteButton(String button, boolean down) {
            calls.add("button " + button + " " + down);
        }
        @Override
        public void accelXYZ(float x, float y, float z) {
            calls.add("xyz " + x + " " + y + " " + z);
        }
        @Override
        public void accelPRY(float pitch, float roll, float yaw, float force) {
            calls.add("pry " + pitch + " " + roll + " " + yaw + " " + force);
        }
        @Override
        public void motionAngles(float roll, float pitch, float yaw) {
            calls.add("angles " + roll + " " + pitch + " " + yaw);
        }
        @Override
        public void motionGyros(float rollRate, float pitchRate, float yawRate) {
            calls.add("velo " + rollRate + " " + pitchRate + " " + yawRate);
        }
        @Override
        public void ir(float x, float y) {
            calls.add("ir " + x + " " + y);
        }
        @Override
        public void rawIR(float x, float y, float size) {
            calls.add("rawIR " + x + " " + y + " " + size);
        }
    };

    /**
     * The varargs become the message arguments, so floats get tag f and ints tag i.
     */
    private boolean send(String address, Object... args) {
        return WiimoteMessages.message(new OscMessage(address, args), listener);
    }

    @Test
    void eachKindReachesTheListener() {
        // A button value of 1 reads as pressed and 0 as released.
        assertTrue(send("/wii/1/button/A", 1f));
        send("/wii/1/button/B", 0f);
        send("/wii/1/accel/xyz", 0.1f, 0.2f, 0.3f);
        send("/wii/1/accel/pry", 0.4f, 0.5f, 0.6f, 0.7f);
        // The plain ir address with two floats goes to ir, while ir/xys/2 with three floats goes
        // to rawIR as x, y and size.
        send("/wii/1/ir", 0.25f, 0.75f);
        send("/wii/1/ir/xys/2", 1f, 2f, 3f);
        // angles reaches motionAngles and velo reaches motionGyros, each keeping the argument
        // order given.
        send("/wii/1/motion/angles", 10f, 20f, 30f);
        send("/wii/1/motion/velo", 4f, 5f, 6f);

        assertEquals(List.of("button A true", "button B false", "xyz 0.1 0.2 0.3",
                "pry 0.4 0.5 0.6 0.7", "ir 0.25 0.75", "rawIR 1.0 2.0 3.0",
                "angles 10.0 20.0 30.0", "velo 4.0 5.0 6.0"), calls);
    }

    @Test
    void otherAddressesAndWrongTypesCallNothing() {
        // Outside the /wii prefix the result is false.
        assertFalse(send("/other/1/button/A", 1f));
        // Int arguments where floats are expected still give true, yet no callback runs, so true
        // does not mean the listener was called.
        assertTrue(send("/wii/1/accel/xyz", 1, 2, 3));
        assertEquals(List.of(), calls);
    }
}
