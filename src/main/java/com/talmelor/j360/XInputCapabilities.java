/*
 * A plain holder that XInputGetCapabilities fills; its nested Gamepad and Vibration objects are
 * created eagerly, so they are never null.
 */
package com.talmelor.j360;

/**
 * Capabilities returned by XInputGetCapabilities.
 */
public class XInputCapabilities {

    public byte Type;
    public byte SubType;
    public short Flags;
    public XInputGamepad Gamepad = new XInputGamepad();
    public XInputVibration Vibration = new XInputVibration();

}
