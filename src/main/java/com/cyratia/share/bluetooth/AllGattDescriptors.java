package com.cyratia.share.bluetooth;

/**
 * The GATT descriptor that switches notifications on.
 */
public class AllGattDescriptors
{
	/**
	 * The full UUID of descriptor 0x2902, in lowercase.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIGURATION = AllGattServices.uuid("2902");
}
