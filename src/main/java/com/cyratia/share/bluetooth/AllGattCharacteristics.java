/*
 * Builds the full UUID strings of the characteristics from their 16-bit short forms with
 * AllGattServices.uuid, and fills a static name table at class load that lookup consults.
 */
package com.cyratia.share.bluetooth;

import java.util.HashMap;

/**
 * The standard GATT characteristics that the app reads, as full 128-bit UUIDs, and their names.
 */
public class AllGattCharacteristics
{
	/**
	 * "2a19" expands to "00002a19-0000-1000-8000-00805f9b34fb".
	 */
	public static final String BATTERY_LEVEL = AllGattServices.uuid("2a19");
	public static final String TEMPERATURE_MEASUREMENT = AllGattServices.uuid("2a1c");
	public static final String HEART_RATE_MEASUREMENT = AllGattServices.uuid("2a37");
	public static final String CSC_MEASUREMENT = AllGattServices.uuid("2a5b");
	public static final String CYCLING_POWER_MEASUREMENT = AllGattServices.uuid("2a63");
	public static final String CYCLING_POWER_CONTROL_POINT = AllGattServices.uuid("2a66");
	public static final String INDOOR_BIKE_DATA = AllGattServices.uuid("2ad2");

	/**
	 * Keys are all lower case, the form uuid produces.
	 */
	static final HashMap<String, String> names = new HashMap<>();

	static
	{
		names.put(AllGattServices.uuid("2a00"), "Device Name");
		names.put(AllGattServices.uuid("2a29"), "Manufacturer Name String");
		names.put(AllGattServices.uuid("2a24"), "Model Number String");
		names.put(BATTERY_LEVEL, "Battery Level");
		names.put(TEMPERATURE_MEASUREMENT, "Temperature Measurement");
		names.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
		names.put(AllGattServices.uuid("2a38"), "Body Sensor Location");
		names.put(CSC_MEASUREMENT, "CSC Measurement");
		names.put(CYCLING_POWER_MEASUREMENT, "Cycling Power Measurement");
		names.put(CYCLING_POWER_CONTROL_POINT, "Cycling Power Control Point");
		names.put(INDOOR_BIKE_DATA, "Indoor Bike Data");
	}

	// The characteristic's name, or "Unknown Characteristic" with its UUID.
	public static String lookup(String uuid)
	{
		// Lower-casing lets an upper-case UUID match; the unknown case echoes the UUID as the
		// caller spelled it.
		String name = names.get(uuid.toLowerCase());
		return name != null ? name : "Unknown Characteristic " + uuid;
	}
}
