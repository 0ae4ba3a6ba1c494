package com.talmelor.j360;

/**
 * Object representing a joystick (thumb) value. Stores the current value, the
 * minimum value, the maximum value, the press constant and the dead zone of the
 * value.
 * <br>
 * StickValue tracks change events, including dead zone transitions.
 *
 * @see ValueListener
 */
class StickValue extends ControllerValue {

    /**
     * Signed 16-bit range, -32768 to 32767. The one-argument constructor gives a dead zone of 0.
     */
    private static final int PHYSICAL_MAXIMUM = 32767;
    private static final int PHYSICAL_MINIMUM = -32768;

    StickValue(Controller myController) {
        this(myController, 0);
    }

    StickValue(Controller myController, int deadZone) {
        super(myController, PHYSICAL_MINIMUM, PHYSICAL_MAXIMUM, deadZone);
    }

}
