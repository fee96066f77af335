package com.cyratia.share.bluetooth;

import java.util.HashMap;

/**
 * Names of the standard GATT services, looked up by their full 128-bit UUID.
 */
public class AllGattServices
{
	static final HashMap<String, String> names = new HashMap<>();

	static String uuid(String short_uuid)
	{
		// Expands a 4-digit short UUID on the Bluetooth base UUID; "180d" becomes
		// "0000180d-0000-1000-8000-00805f9b34fb". The short form must be lowercase to match
		// lookups.
		return "0000" + short_uuid + "-0000-1000-8000-00805f9b34fb";
	}

	static
	{
		names.put(uuid("1800"), "Generic Access");
		names.put(uuid("1801"), "Generic Attribute");
		names.put(uuid("180a"), "Device Information");
		names.put(uuid("180f"), "Battery Service");
		names.put(uuid("1809"), "Health Thermometer");
		names.put(uuid("180d"), "Heart Rate");
		names.put(uuid("1816"), "Cycling Speed and Cadence");
		names.put(uuid("1818"), "Cycling Power");
		names.put(uuid("1826"), "Fitness Machine");
	}

	// The service's name, or "Unknown Service" with its UUID.
	public static String lookup(String uuid)
	{
		// Lowercasing makes the lookup ignore case.
		String name = names.get(uuid.toLowerCase());
		return name != null ? name : "Unknown Service " + uuid;
	}
}
