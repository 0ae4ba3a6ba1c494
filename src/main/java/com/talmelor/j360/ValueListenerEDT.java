package com.talmelor.j360;

/**
 * EventListener for the J360Controller stick and trigger objects.
 * <br>
 * Value listeners are invoked from the scanning thread. ValueListenerEDT
 * listeners are invoked from the Event Dispatch Thread (EDT).
 */
public interface ValueListenerEDT extends ValueListener {
}
