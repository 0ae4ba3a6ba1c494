package com.talmelor.j360;

/**
 * This enum defines the delays in timer ticks before auto-repeat
 * starts on a button that remains pressed.
 */
public enum DelayInterval
{
	/**
	 * With NONE, the first repeat waits one repeat interval instead of zero ticks.
	 */
	NONE(0),
	SHORT(5),
	MEDIUM(10),
	LONG(20),
	;

	final int interval;

	private DelayInterval(int interval) { this.interval = interval; }
}
