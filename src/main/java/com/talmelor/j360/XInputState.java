package com.talmelor.j360;

/**
 * State returned by XInputGetState.
 */
public class XInputState {

    /**
     * J360's scanner reuses one instance for every controller and every poll.
     */
    public int dwPacketNumber;

    public XInputGamepad Gamepad = new XInputGamepad();

}
