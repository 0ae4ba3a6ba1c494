package com.talmelor.j360;

/**
 * Object representing a trigger. Stores the current value, the minimum value,
 * the maximum value, the press constant and the dead zone of the value.
 * <br>
 * TriggerValue tracks change events, including dead zone transitions.
 *
 * @see ValueListener
 */
class TriggerValue extends ControllerValue {

    /**
     * Unsigned byte range, 0 to 255. The one-argument constructor gives a dead zone of 0.
     */
    private static final int PHYSICAL_MAXIMUM = 255;
    private static final int PHYSICAL_MINIMUM = 0;

    TriggerValue(Controller myController) {
        this(myController, 0);
    }

    TriggerValue(Controller myController, int deadZone) {
        super(myController, PHYSICAL_MINIMUM, PHYSICAL_MAXIMUM, deadZone);
    }

}
