/*
 * Holds the two motor speeds passed to XInputSetState; the no-argument constructor sets both to
 * zero.
 */
package com.talmelor.j360;

/**
 * Vibration settings (left and right motors).
 */
public class XInputVibration {

    public short wLeftMotorSpeed;
    public short wRightMotorSpeed;

    public XInputVibration() {
        this(0, 0);
    }

    public XInputVibration(int l, int r) {
        // Keeps only the low 16 bits, so 65535 is stored as -1 and 70000 as 4464.
        wLeftMotorSpeed = (short) (l & 0xFFFF);
        wRightMotorSpeed = (short) (r & 0xFFFF);
    }

}
