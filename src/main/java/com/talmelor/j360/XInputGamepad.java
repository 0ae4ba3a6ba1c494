package com.talmelor.j360;

/**
 * Gamepad state (buttons, triggers and thumb sticks) within XInputState and XInputCapabilities.
 */
public class XInputGamepad {

    /**
     * Compare with J360's XINPUT_GAMEPAD_ button masks.
     */
    public short wButtons;
    public byte bLeftTrigger;
    public byte bRightTrigger;
    public short sThumbLX;
    public short sThumbLY;
    public short sThumbRX;
    public short sThumbRY;

}
