/*
 * Checks J360's XInput calls against pad lines that Pads writes before each test: state, enabling,
 * vibration, capabilities, battery, keystrokes and audio device ids. A pad line gives the index,
 * the packet number, the buttons, both triggers and four stick axes, plus a battery level for a
 * pad running on a battery. A pad missing from the file answers ERROR_DEVICE_NOT_CONNECTED.
 */
package com.talmelor.j360;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class J360Test {

    @BeforeEach
    void pads() throws Exception {
        // Pad 0 is wired, pad 2 runs on a battery at level 1; pads 1 and 3 are not connected.
        Pads.write("0 7 0x9001 200 17 -32768 32767 -5 6", "2 3 0 0 0 0 0 0 0 1");
    }

    @Test
    void versionComesFromTheResourceFiles() {
        assertEquals("J360Controller v1.0, build 1", J360.getVersion());
    }

    @Test
    void getStateCopiesPacketAndEveryGamepadField() {
        XInputState state = new XInputState();
        assertEquals(J360.ERROR_SUCCESS, J360.XInputGetState(0, state));
        assertEquals(7, state.dwPacketNumber);
        // 0x9001 does not fit a positive short, so it is compared after the cast. Likewise,
        // trigger 200 reads as the signed byte -56.
        assertEquals((short) 0x9001, state.Gamepad.wButtons);
        assertEquals((byte) 200, state.Gamepad.bLeftTrigger);
        assertEquals(17, state.Gamepad.bRightTrigger);
        assertEquals(-32768, state.Gamepad.sThumbLX);
        assertEquals(32767, state.Gamepad.sThumbLY);
        assertEquals(-5, state.Gamepad.sThumbRX);
        assertEquals(6, state.Gamepad.sThumbRY);
        // Pad 1 has no line, so it is not connected.
        assertEquals(J360.ERROR_DEVICE_NOT_CONNECTED, J360.XInputGetState(1, state));
    }

    @Test
    void setStateReachesConnectedPadsOnly() {
        // Vibration reaches pad 2, which is connected, while pad 3 has no line.
        assertEquals(J360.ERROR_SUCCESS, J360.XInputSetState(2, new XInputVibration(65535, 1000)));
        assertEquals(J360.ERROR_DEVICE_NOT_CONNECTED, J360.XInputSetState(3, new XInputVibration()));
    }

    @Test
    void capabilitiesDescribeAWirelessGamepad() {
        XInputCapabilities caps = new XInputCapabilities();
        assertEquals(J360.ERROR_SUCCESS, J360.XInputGetCapabilities(2, J360.XINPUT_FLAG_GAMEPAD, caps));
        assertEquals(J360.XINPUT_DEVTYPE_GAMEPAD, caps.Type);
        assertEquals(J360.XINPUT_DEVSUBTYPE_GAMEPAD, caps.SubType);
        assertEquals(J360.XINPUT_CAPS_WIRELESS, caps.Flags);
        // A connected gamepad reports every button bit it supports, 0xF3FF, and -1, all bits set,
        // in every analog and motor field.
        assertEquals((short) 0xF3FF, caps.Gamepad.wButtons);
        assertEquals(-1, caps.Gamepad.bLeftTrigger);
        assertEquals(-1, caps.Gamepad.bRightTrigger);
        assertEquals(-1, caps.Gamepad.sThumbLX);
        assertEquals(-1, caps.Gamepad.sThumbLY);
        assertEquals(-1, caps.Gamepad.sThumbRX);
        assertEquals(-1, caps.Gamepad.sThumbRY);
        assertEquals(-1, caps.Vibration.wLeftMotorSpeed);
        assertEquals(-1, caps.Vibration.wRightMotorSpeed);
    }

    @Test
    void batteryInformationOfAWiredAndABatteryPad() {
        XInputBatteryInformation info = new XInputBatteryInformation();
        // Pad 0's line has no battery field and reads as wired and full. Pad 2's level 1 reads as
        // low on a NiMH battery.
        assertEquals(J360.ERROR_SUCCESS, J360.XInputGetBatteryInformation(0, J360.BATTERY_DEVTYPE_GAMEPAD, info));
        assertEquals(J360.BATTERY_TYPE_WIRED, info.BatteryType);
        assertEquals(J360.BATTERY_LEVEL_FULL, info.BatteryLevel);
        assertEquals(J360.ERROR_SUCCESS, J360.XInputGetBatteryInformation(2, J360.BATTERY_DEVTYPE_GAMEPAD, info));
        assertEquals(J360.BATTERY_TYPE_NIMH, info.BatteryType);
        assertEquals(J360.BATTERY_LEVEL_LOW, info.BatteryLevel);
    }

    @Test
    void keystrokesReportPressThenReleaseOfA() throws Exception {
        XInputKeystroke key = new XInputKeystroke();
        Pads.write("2 1 0 0 0 0 0 0 0");
        // Pad 2 starts with no buttons. Draining empties its keystroke queue, so only the changes
        // below are seen.
        while (J360.XInputGetKeystroke(2, 0, key) == J360.ERROR_SUCCESS) {
            // Drains what earlier reads left.
        }
        Pads.write("2 2 0x1000 0 0 0 0 0 0");
        // A goes down in packet 2. The result is one keydown for VK_PAD_A, not marked as a repeat,
        // for user 2.
        assertEquals(J360.ERROR_SUCCESS, J360.XInputGetKeystroke(2, 0, key));
        assertEquals(J360.VK_PAD_A, key.VirtualKey);
        assertEquals(J360.XINPUT_KEYSTROKE_KEYDOWN, key.Flags);
        assertEquals(0, key.Flags & J360.XINPUT_KEYSTROKE_REPEAT);
        assertEquals(2, key.UserIndex);
        Pads.write("2 3 0 0 0 0 0 0 0");
        assertEquals(J360.ERROR_SUCCESS, J360.XInputGetKeystroke(2, 0, key));
        assertEquals(J360.VK_PAD_A, key.VirtualKey);
        assertEquals(J360.XINPUT_KEYSTROKE_KEYUP, key.Flags);
        // After the keyup nothing remains, so the call answers ERROR_EMPTY.
        assertEquals(J360.ERROR_EMPTY, J360.XInputGetKeystroke(2, 0, key));
    }

    @Test
    void audioDeviceIdsOfAPadWithoutHeadset() {
        String[] render = {"render"};
        String[] capture = {"capture"};
        int[] renderCount = {9};
        int[] captureCount = {9};
        // The slots are prefilled, so the empty ids and zero counts show that the call wrote them
        // for a pad without a headset.
        assertEquals(J360.ERROR_SUCCESS, J360.XInputGetAudioDeviceIds(0, render, renderCount, capture, captureCount));
        assertEquals("", render[0]);
        assertEquals("", capture[0]);
        assertEquals(0, renderCount[0]);
        assertEquals(0, captureCount[0]);
    }

    @Test
    void disabledInputReadsNeutralUntilEnabled() {
        XInputState state = new XInputState();
        J360.XInputEnable(false);
        try {
            // While disabled, reads still succeed but report a neutral gamepad.
            assertEquals(J360.ERROR_SUCCESS, J360.XInputGetState(0, state));
            assertEquals(0, state.Gamepad.wButtons);
            assertEquals(0, state.Gamepad.bLeftTrigger);
            assertEquals(0, state.Gamepad.sThumbLX);
            assertEquals(0, state.Gamepad.sThumbLY);
        } finally {
            // Re-enabled in finally, so later tests do not read neutral states.
            J360.XInputEnable(true);
        }
        J360.XInputGetState(0, state);
        // Once enabled, the written 0x9001 comes back.
        assertEquals((short) 0x9001, state.Gamepad.wButtons);
    }
}
