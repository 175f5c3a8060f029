package com.elrovio.osc.wii;

/**
 * Listener for new data.
 */
public interface WiimoteListener {
    /** Called when a button's state is received. */
    public void wiimoteButton(String button, boolean down);
    
    /** Called when an accelerometer update is received. */
    public void accelXYZ(float x, float y, float z);
    
    /** Called where a higher-level accelerometer update is received. */
    public void accelPRY(float pitch, float roll, float yaw, float force);
    
    /** Called when a motion plus update is received. */
    public void motionAngles(float roll, float pitch, float yaw);
    
    /** Called when a motion update is received. */
    public void motionGyros(float rollRate, float pitchRate, float yawRate);
    
    /** Called when a position data is received. */
    public void ir(float x, float y);
    
    /** Called when raw position data is received. */
    public void rawIR(float x, float y, float size);
}
