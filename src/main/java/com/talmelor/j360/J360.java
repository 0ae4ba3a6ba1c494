/*
 * Bridges Java to the XInput functions. Constructing the single SYSTEM constant copies and loads
 * two native libraries through LoadDLL, then calls the native splash with the build number read
 * from a bundled resource. start() reads every Controller's state once to initialize it, then
 * launches a background thread that polls each controller about every 50 ms and passes the result
 * to fireOnChange. stop() interrupts that thread and waits up to a second for it to end. The
 * static constants name the type, flag, key and error values exchanged with the native methods.
 */
package com.talmelor.j360;

import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * J360 - The interface to the XInput function that J360Controller needs.
 */
public enum J360 {
    /**
     * The only constant, so the constructor, and with it the library loading, runs once, when the
     * enum is first initialized; a RuntimeException from LoadDLL there surfaces as an
     * ExceptionInInitializerError.
     */
    SYSTEM;

    private static final int BUFFER_SIZE = 65536;
    public static final byte XINPUT_DEVTYPE_GAMEPAD = 0x01;
    public static final byte XINPUT_DEVSUBTYPE_GAMEPAD = 0x01;
    public static final byte XINPUT_DEVSUBTYPE_UNKNOWN = 0x00;
    public static final byte XINPUT_DEVSUBTYPE_WHEEL = 0x02;
    public static final byte XINPUT_DEVSUBTYPE_ARCADE_STICK = 0x03;
    public static final byte XINPUT_DEVSUBTYPE_FLIGHT_STICK = 0x04;
    public static final byte XINPUT_DEVSUBTYPE_DANCE_PAD = 0x05;
    public static final byte XINPUT_DEVSUBTYPE_GUITAR = 0x06;
    public static final byte XINPUT_DEVSUBTYPE_GUITAR_ALTERNATE = 0x07;
    public static final byte XINPUT_DEVSUBTYPE_GUITAR_BASS = 0x0B;
    public static final byte XINPUT_DEVSUBTYPE_DRUM_KIT = 0x08;
    public static final byte XINPUT_DEVSUBTYPE_ARCADE_PAD = 0x13;
    public static final short XINPUT_CAPS_VOICE_SUPPORTED = (short) 0x0004;
    public static final short XINPUT_CAPS_FFB_SUPPORTED = (short) 0x0001;
    public static final short XINPUT_CAPS_WIRELESS = (short) 0x0002;
    public static final short XINPUT_CAPS_PMD_SUPPORTED = (short) 0x0008;
    public static final short XINPUT_CAPS_NO_NAVIGATION = (short) 0x0010;
    /**
     * Button bits are tested with a mask. XINPUT_GAMEPAD_Y casts 0x8000 to the short -32768, so
     * test with (buttons & mask) != 0 rather than > 0.
     */
    public static final short XINPUT_GAMEPAD_DPAD_UP = (short) 0x0001;
    public static final short XINPUT_GAMEPAD_DPAD_DOWN = (short) 0x0002;
    public static final short XINPUT_GAMEPAD_DPAD_LEFT = (short) 0x0004;
    public static final short XINPUT_GAMEPAD_DPAD_RIGHT = (short) 0x0008;
    public static final short XINPUT_GAMEPAD_START = (short) 0x0010;
    public static final short XINPUT_GAMEPAD_BACK = (short) 0x0020;
    public static final short XINPUT_GAMEPAD_LEFT_THUMB = (short) 0x0040;
    public static final short XINPUT_GAMEPAD_RIGHT_THUMB = (short) 0x0080;
    public static final short XINPUT_GAMEPAD_LEFT_SHOULDER = (short) 0x0100;
    public static final short XINPUT_GAMEPAD_RIGHT_SHOULDER = (short) 0x0200;
    public static final short XINPUT_GAMEPAD_A = (short) 0x1000;
    public static final short XINPUT_GAMEPAD_B = (short) 0x2000;
    public static final short XINPUT_GAMEPAD_X = (short) 0x4000;
    public static final short XINPUT_GAMEPAD_Y = (short) 0x8000;
    /**
     * Dead zones are in stick units on the -32768..32767 scale used by StickValue, and the
     * threshold is on the trigger's 0..255 scale.
     */
    public static final int XINPUT_GAMEPAD_LEFT_THUMB_DEADZONE = 7849;
    public static final int XINPUT_GAMEPAD_RIGHT_THUMB_DEADZONE = 8689;
    public static final int XINPUT_GAMEPAD_TRIGGER_THRESHOLD = 30;
    public static final int XINPUT_FLAG_GAMEPAD = 0x00000001;
    public static final byte BATTERY_DEVTYPE_GAMEPAD = 0x00;
    public static final byte BATTERY_DEVTYPE_HEADSET = 0x01;
    public static final byte BATTERY_TYPE_DISCONNECTED = 0x00;
    public static final byte BATTERY_TYPE_WIRED = 0x01;
    public static final byte BATTERY_TYPE_ALKALINE = 0x02;
    public static final byte BATTERY_TYPE_NIMH = 0x03;
    /**
     * The cast makes 0xFF the byte -1.
     */
    public static final byte BATTERY_TYPE_UNKNOWN = (byte) 0xFF;
    public static final byte BATTERY_LEVEL_EMPTY = 0x00;
    public static final byte BATTERY_LEVEL_LOW = 0x01;
    public static final byte BATTERY_LEVEL_MEDIUM = 0x02;
    public static final byte BATTERY_LEVEL_FULL = 0x03;
    public static final int XUSER_MAX_COUNT = 4;
    public static final int XUSER_INDEX_ANY = 0x000000FF;
    /**
     * Codes are grouped by the second hex digit: 0x580x face and shoulder keys, 0x581x pad and
     * menu keys, 0x582x left-stick directions, 0x583x right-stick directions.
     */
    public static final short VK_PAD_A = (short) 0x5800;
    public static final short VK_PAD_B = (short) 0x5801;
    public static final short VK_PAD_X = (short) 0x5802;
    public static final short VK_PAD_Y = (short) 0x5803;
    public static final short VK_PAD_RSHOULDER = (short) 0x5804;
    public static final short VK_PAD_LSHOULDER = (short) 0x5805;
    public static final short VK_PAD_LTRIGGER = (short) 0x5806;
    public static final short VK_PAD_RTRIGGER = (short) 0x5807;
    public static final short VK_PAD_DPAD_UP = (short) 0x5810;
    public static final short VK_PAD_DPAD_DOWN = (short) 0x5811;
    public static final short VK_PAD_DPAD_LEFT = (short) 0x5812;
    public static final short VK_PAD_DPAD_RIGHT = (short) 0x5813;
    public static final short VK_PAD_START = (short) 0x5814;
    public static final short VK_PAD_BACK = (short) 0x5815;
    public static final short VK_PAD_LTHUMB_PRESS = (short) 0x5816;
    public static final short VK_PAD_RTHUMB_PRESS = (short) 0x5817;
    public static final short VK_PAD_LTHUMB_UP = (short) 0x5820;
    public static final short VK_PAD_LTHUMB_DOWN = (short) 0x5821;
    public static final short VK_PAD_LTHUMB_RIGHT = (short) 0x5822;
    public static final short VK_PAD_LTHUMB_LEFT = (short) 0x5823;
    public static final short VK_PAD_LTHUMB_UPLEFT = (short) 0x5824;
    public static final short VK_PAD_LTHUMB_UPRIGHT = (short) 0x5825;
    public static final short VK_PAD_LTHUMB_DOWNRIGHT = (short) 0x5826;
    public static final short VK_PAD_LTHUMB_DOWNLEFT = (short) 0x5827;
    public static final short VK_PAD_RTHUMB_UP = (short) 0x5830;
    public static final short VK_PAD_RTHUMB_DOWN = (short) 0x5831;
    public static final short VK_PAD_RTHUMB_RIGHT = (short) 0x5832;
    public static final short VK_PAD_RTHUMB_LEFT = (short) 0x5833;
    public static final short VK_PAD_RTHUMB_UPLEFT = (short) 0x5834;
    public static final short VK_PAD_RTHUMB_UPRIGHT = (short) 0x5835;
    public static final short VK_PAD_RTHUMB_DOWNRIGHT = (short) 0x5836;
    public static final short VK_PAD_RTHUMB_DOWNLEFT = (short) 0x5837;
    public static final short XINPUT_KEYSTROKE_KEYDOWN = (short) 0x0001;
    public static final short XINPUT_KEYSTROKE_KEYUP = (short) 0x0002;
    public static final short XINPUT_KEYSTROKE_REPEAT = (short) 0x0004;
    /**
     * The native methods return these codes; the scanner treats anything other than ERROR_SUCCESS
     * as not connected.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_DEVICE_NOT_CONNECTED = 1167;
    public static final int ERROR_EMPTY = 4306;

    /**
     * Both libraries must be loaded before any native call, including XInputSplash, which is
     * itself native; they are loaded in the order shown.
     */
    private J360() {
        LoadDLL.load("com/talmelor/j360/resources", "vcruntime140.dll");
        LoadDLL.load("com/talmelor/j360/resources", "phase.xlu");
        XInputSplash(getBuildNumber());
    }

    /**
     * A single Runnable instance, handed to the scanner thread created by start().
     */
    private final Runner runner = new Runner();
    private Thread scanner;

    private class Runner implements Runnable {
        @Override
        public void run() {
            // One state object is reused for every controller and every pass. XInputGetState
            // overwrites it in place, so fireOnChange sees a given controller's values only until
            // the next call.
            XInputState pState = new XInputState();
            while (!Thread.interrupted()) {
                for (Controller controller : Controller.values()) {
                    int res = XInputGetState(controller.index, pState);
                    // A nonzero result, such as ERROR_DEVICE_NOT_CONNECTED, is passed as false,
                    // together with whatever pState currently holds.
                    controller.fireOnChange(res == ERROR_SUCCESS, pState);
                }
                try {
                    // 50 ms of sleep gives at most about 20 passes per second, less the time the
                    // native calls take.
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                        // sleep clears the interrupt flag when it throws. Setting it again lets
                        // the loop's Thread.interrupted() check see it and end the thread.
                        Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Must run before stop(), which uses the scanner field this sets; calling stop() first throws
     * a NullPointerException.
     */
    void start() {
        XInputState pState = new XInputState();
        // initialize all the controllers
        for (Controller controller : Controller.values()) {
            int res = XInputGetState(controller.index, pState);
            // Each controller gets an initial state before the scanner thread starts reporting
            // changes.
            controller.init(res == ERROR_SUCCESS, pState);
        }
        // start the thread that scans all the controllers
        scanner = new Thread(runner, "J360Controller");
        scanner.start();
    }

    void stop() {
        // stop the thread that scans all the controllers
        scanner.interrupt();
        try {
            // Waits at most 1000 ms for the loop to notice the interrupt.
            scanner.join(1000);
        } catch (InterruptedException ex) {
            // If the calling thread is itself interrupted while waiting, the exception is only
            // logged and the liveness check below still runs.
            Logger.getLogger(J360.class.getName()).log(Level.SEVERE, null, ex);
        }
        // A thread still running after the wait is reported as a RuntimeException rather than left
        // behind silently.
        if (scanner.isAlive()) {
            throw new RuntimeException("Couldn't join controller scanner thread.");
        }
    }

    /**
     * build.txt supplies one integer. version.txt is read as label/value pairs: each next() skips
     * a label, and the following token is the value. For example, the tokens "major 1 minor 2
     * state beta" with build 57 give "J360Controller v1.2.beta, build 57", while a state of
     * "release" drops the suffix and gives "v1.2".
     */
    public static String getVersion() {
        Scanner s = new Scanner(J360.class.getResourceAsStream("resources/build.txt"));
        int buildNumber = s.nextInt();
        s.close();
        s = new Scanner(J360.class.getResourceAsStream("resources/version.txt"));
        s.next();
        int major = s.nextInt();
        s.next();
        int minor = s.nextInt();
        s.next();
        String state = s.next();
        s.close();
        return String.format("J360Controller v%d.%d%s, build %d", major, minor, state.equals("release") ? "" : "." + state, buildNumber);
    }

    /**
     * Returns the first integer token of build.txt. A missing resource makes the Scanner
     * constructor throw a NullPointerException.
     */
    static int getBuildNumber() {
        Scanner s = new Scanner(J360.class.getResourceAsStream("resources/build.txt"));
        int buildNumber = s.nextInt();
        s.close();
        return buildNumber;
    }

    /**
     * The native methods are implemented in the libraries loaded by the constructor. Calling them
     * before SYSTEM is initialized fails with UnsatisfiedLinkError.
     */
    static native void XInputSplash(int buildNumber);

    public static native void XInputEnable(boolean enable);

    public static native int XInputGetAudioDeviceIds(int userIndex, String[] renderDeviceIds, int[] renderCount, String[] captureDeviceIds, int[] captureCount);

    public static native int XInputGetBatteryInformation(int userIndex, byte deviceType, XInputBatteryInformation batteryInformation);

    public static native int XInputGetCapabilities(int userIndex, int flags, XInputCapabilities capabilities);

    public static native int XInputGetKeystroke(int userIndex, int reserved, XInputKeystroke keystroke);

    /**
     * Fills the passed state object in place and returns an error code; the scanner relies on this
     * to reuse one XInputState.
     */
    public static native int XInputGetState(int userIndex, XInputState state);

    /**
     * The motor speeds come from the two short fields of XInputVibration.
     */
    public static native int XInputSetState(int userIndex, XInputVibration vibration);

}
