package com.talmelor.j360;

/**
 * This enum defines the accumulation speeds.
 */
public enum AccumulationSpeed
{
	WARPDRIVE(1),
	VERYFAST(2),
	FAST(4),
	MEDIUM(8),
	SLOW(16),
	VERYSLOW(32),
	SNAILSPACE(64)
	;

	/**
	 * The divisor applied to the scaled stick deflection on each processed read while a value is
	 * accumulating.
	 */
	final int speed;

	private AccumulationSpeed(int speed) { this.speed = speed; }
}
