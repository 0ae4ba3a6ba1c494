/*
 * A field holder that XInputGetKeystroke fills with one keystroke's key code, flags and user
 * index.
 */
package com.talmelor.j360;

/**
 * Keystrokes represented by XInputGetKeystroke.
 */
public class XInputKeystroke {

    public short VirtualKey;
    public short Unicode;
    public short Flags;
    public byte UserIndex;
    public byte HidCode;

}
