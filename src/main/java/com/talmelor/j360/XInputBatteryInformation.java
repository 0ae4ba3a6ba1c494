package com.talmelor.j360;

/**
 * Battery information returned by XInputGetBatteryInformation.
 */
public class XInputBatteryInformation {

    /**
     * Compare with J360's BATTERY_TYPE_ constants. BATTERY_TYPE_UNKNOWN reads as -1 in this byte.
     */
    public byte BatteryType;
    public byte BatteryLevel;

}
