/*
 * Parses OSC messages whose address contains "/wii/" and turns button, accelerometer, IR and
 * motion updates into calls on a WiimoteListener. It checks the type-tag string before casting any
 * arguments. It returns false only when the address lacks "/wii/", so callers can try other
 * handlers; otherwise it returns true even when nothing was dispatched.
 */
package com.elrovio.osc.wii;

import com.elrovio.osc.OscMessage;

/**
 * Handles Wiimote messages.
 */
public class WiimoteMessages {
    /**
     * The class has no instance state and is used only through its static method.
     */
    private WiimoteMessages() {}
    
    /** Handles wiimote messages. */
    public static boolean message(OscMessage msg, WiimoteListener listener) {
        String addrStr = msg.getAddress();
        int base = addrStr.indexOf("/wii/");
        if (base < 0) {
            return false;
        }
        
        // This skips the five characters of "/wii/", so "/wii/1/accel/xyz" splits into ["1",
        // "accel", "xyz"] and addr[1] holds the kind.
        String[] addr = addrStr.substring(base + 5).split("/");
        if (addr.length < 2) {
            return true;
        }
        
        Object[] args = msg.getArgs();
        // Messages without arguments still count as handled, but no listener method is called.
        if (args == null || args.length == 0) {
            return true;
        }
        
        String kind = addr[1];
        String types = msg.getTypes();
        if ("button".equals(kind)) {
            if (addr.length >= 3 && "f".equals(types)) {
                // The button counts as down only when its single float equals exactly 1.0.
                listener.wiimoteButton(addr[2], args[0].equals(1.f));
            }
        } else if ("accel".equals(kind)) {
            if (addr.length >= 3) {
                if ("xyz".equals(addr[2])) {
                    // Matching the type tags first means every cast below reads a float argument.
                    if ("fff".equals(types)) {
                        listener.accelXYZ((float) args[0], (float) args[1], (float) args[2]);
                    }
                } else if ("pry".equals(addr[2])) {
                    if ("ffff".equals(types)) {
                        listener.accelPRY((float) args[0], (float) args[1], (float) args[2], (float) args[3]);
                    }
                }
            }
        } else if ("led".equals(kind)) {
            if ("f".equals(types)) {
            }
        } else if ("vibrate".equals(kind)) {
            if ("f".equals(types)) {
            }
        } else if ("joy".equals(kind)) {
            if ("ff".equals(types)) {
            }
        } else if ("battery".equals(kind)) {
            if ("f".equals(types)) {
            }
        } else if ("ir".equals(kind)) {
            // A two-segment address goes to ir, while raw data needs at least four segments with
            // "xys" third, so a three-segment address dispatches nothing.
            if (addr.length < 3) {
                if ("ff".equals(types)) {
                    listener.ir((float) args[0], (float) args[1]);
                }
            } else if (addr.length >= 4){
                if ("xys".equals(addr[2]) && "fff".equals(types)) {
                    listener.rawIR((float) args[0], (float) args[1], (float) args[2]);
                }
            }
        } else if ("motion".equals(kind) && addr.length >= 3) {
            if ("angles".equals(addr[2])) {
                if ("fff".equals(types)) {
                    listener.motionAngles((float) args[0], (float) args[1], (float) args[2]);
                }
            }
            if ("velo".equals(addr[2])) {
                if ("fff".equals(types)) {
                    listener.motionGyros((float) args[0], (float) args[1], (float) args[2]);
                }
            }
        }
        return true;
    }
}
