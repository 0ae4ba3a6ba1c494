package com.talmelor.j360;

/**
 * EventListener for the J360Controller stick and trigger objects.
 * <br>
 * Value listeners are invoked from the scanning thread. ValueListenerEDT
 * listeners are invoked from the Event Dispatch Thread (EDT).
 */
public interface ValueListener {

    /**
     * Called with the current value, on the thread the listener's interface type selects.
     */
    public void value(int value);

}
