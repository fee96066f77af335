/*
 * Runs a bound Android service that holds one Bluetooth LE GATT connection and reports everything
 * it sees through app-wide broadcast intents. A client binds, gets the instance with
 * getService(IBinder), calls connect(), and waits for ACTION_CONNECTED and then
 * ACTION_SERVICES_DISCOVERED. It can then take characteristics from getSupportedGattServices() and
 * pass them to readCharacteristic, writeCharacteristic or startNotification. Values that come back
 * through the GATT callback pass through broadcast(), which turns known characteristics into short
 * space-separated text in EXTRA_DATA. The shared fields bluetoothGatt and connectAddress decide
 * between reconnecting and closing after a drop. Background threads poll the written flags to
 * learn when a descriptor or characteristic write has finished.
 */
package com.cyratia.share.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.cyratia.share.system.MyThread;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
	
	/**
	 * Intent action strings passed to sendBroadcast; receivers filter on these to tell connection
	 * events, errors and incoming data apart.
	 */
	public static final String ACTION_CONNECTED 			= "ACTION_CONNECTED";
	public static final String ACTION_DISCONNECTED 			= "ACTION_DISCONNECTED";
	public static final String ACTION_SERVICES_DISCOVERED 	= "ACTION_SERVICES_DISCOVERED";
	public static final String ACTION_ERROR 				= "ACTION_ERROR";
	public static final String ACTION_DATA_AVAILABLE 		= "ACTION_DATA_AVAILABLE";

	
	/**
	 * Extra keys. EXTRA_TYPE and EXTRA_ID go on every broadcast, EXTRA_NAME and EXTRA_ADDR only
	 * when a device is known, and EXTRA_BYTES only on data broadcasts.
	 */
	public static final String EXTRA_ID 					= "EXTRA_ID";
	public static final String EXTRA_TYPE 					= "EXTRA_TYPE";
	public static final String EXTRA_NAME 					= "EXTRA_NAME";
	public static final String EXTRA_ADDR 					= "EXTRA_ADDR";
	public static final String EXTRA_DATA 					= "EXTRA_DATA";
	public static final String EXTRA_BYTES 					= "EXTRA_BYTES";

	/**
	 * These bit masks are tested against BluetoothGattCharacteristic.getProperties() to check
	 * whether a characteristic can be read, written, notified or indicated.
	 */
	static final int PROPERTY_READ 		= 0x02;
	static final int PROPERTY_WRITE 	= 0x08;
	static final int PROPERTY_NOTIFY 	= 0x10;
	static final int PROPERTY_INDICATE 	= 0x20;

	/**
	 * Values written to the client characteristic configuration descriptor to switch indications
	 * or notifications on at the remote device.
	 */
	static final byte[] ENABLE_INDICATION_VALUE  = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    static final byte[] ENABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
	
 	
    /**
     * Full UUID strings compared with UUID.toString() in broadcast(), so they must be in the same
     * lowercase 36-character form.
     */
    public static final String BATTERY_LEVEL = AllGattCharacteristics.BATTERY_LEVEL;
    public static final String TEMPERATURE_MEASUREMENT = AllGattCharacteristics.TEMPERATURE_MEASUREMENT;
    public static final String HEART_RATE_MEASUREMENT = AllGattCharacteristics.HEART_RATE_MEASUREMENT;
    public static final String CYCLING_POWER_MEASUREMENT = AllGattCharacteristics.CYCLING_POWER_MEASUREMENT;
    public static final String CYCLING_POWER_CONTROL_POINT = AllGattCharacteristics.CYCLING_POWER_CONTROL_POINT;
    public static final String CSC_MEASUREMENT = AllGattCharacteristics.CSC_MEASUREMENT;
    public static final String INDOOR_BIKE_DATA = AllGattCharacteristics.INDOOR_BIKE_DATA;
    public static final String CLIENT_CHARACTERISTIC_CONFIGURATION = AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION;
    
    /**
     * All of these stay null if onCreate returns early because the system has no Bluetooth manager
     * or adapter.
     */
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice bluetoothDevice = null;
    BluetoothGatt bluetoothGatt;
    
    /**
     * A non-empty value means the caller still wants to be connected. disconnect() sets it to "",
     * so a later STATE_DISCONNECTED is treated as expected and not answered with a reconnect.
     */
    String connectAddress = "";
    /**
     * Set only when STATE_CONNECTED arrives and cleared on an expected disconnect. connect()
     * compares against it to reuse the current bluetoothGatt.
     */
    String deviceAddress = "";
    
    IBinder iBinder;
    
    /**
     * Passed as the autoConnect argument to every connectGatt call, including those made by
     * reconnect().
     */
    boolean  autoConnect = false;
    
    /**
     * Free-form tag supplied by the client. It prefixes each log line and travels in EXTRA_TYPE so
     * receivers can tell several service users apart.
     */
    String type = "any";
    
    BluetoothGattCallback bluetoothGattCallback;
    
    /**
     * Completion flag and poll counter shared by every writeDescriptor call. onDescriptorWrite
     * sets the flag and the writer thread polls it.
     */
    boolean descriptorWritten = false;
    int descriptorWriteCount = 0;
    
    /**
     * Same handshake as the descriptor pair, set by onCharacteristicWrite and polled by the
     * writeCharacteristic thread.
     */
    boolean characteristicWritten = false;
    int characteristicWriteCount = 0;
    
    /**
     * Number of reconnect attempts since the last connect() or successful connection. reconnect()
     * gives up once it reaches 5.
     */
    int reconnect_count = 0;
    
    /**
     * Caller-supplied id from connect(), echoed in EXTRA_ID on every broadcast.
     */
    int connect_id = 0;
    
    LogWriter logWriter = null;
    
    
    /**
     * Optional sink for log lines. Its write method does nothing unless a subclass overrides it.
     */
    public abstract static class LogWriter { 
        public void write(String s) {}; 
    }
    
    /**
     * Returned from onBind so that clients in the same process can reach the service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
    
    /**
     * Casts the binder from onServiceConnected. This throws ClassCastException for any binder that
     * is not this service's LocalBinder.
     */
    public static BluetoothLeService getService(IBinder binder) {
    	LocalBinder localBinder = (LocalBinder)binder;
    	return localBinder.getService();
    }
    
    /**
     * Writes to logcat and then, if a writer is set, to the writer. An empty string is forwarded
     * bare as a separator; anything else gets a prefix, for example "BLE (any) connect".
     */
    void log(String s) {
    	Log.d("BLE Service", s);
    	if ( logWriter == null) return;
    	if ( s.equals("")) logWriter.write("");
    	else logWriter.write("BLE (" + type + ") " + s);
    }
    
    public void setLogWriter(LogWriter _writer) {
    	logWriter = _writer;
    }
    
    public void setAutoConnect(boolean _auto_connect) {
    	autoConnect = _auto_connect;
    }
    
    public void setType(String _type) {
    	type = _type;
    }
    
    public String getType() {
    	return type;
    }
    
    /**
     * Each byte is prepended, so the hex text lists the last byte first. For example {0x01, 0x02}
     * gives "0x0201", and null or empty input gives "0x".
     */
    String byte_string(byte[] bytes) {
    	String string = "";
		if ( bytes != null) {
			int length = bytes.length;
			for( int i = 0; i < length; i++) {
				byte b = bytes[i];
				string =  String.format("%02X", b) + string;
			}
		}
		return "0x" + string;
    }
    

    /**
     * Sends a connection-level event. When the device has no name, the address is used as
     * EXTRA_NAME so receivers always get a label.
     */
    void broadcastDeviceMessage( String action, BluetoothDevice device, String data) {
        Intent intent = new Intent( action);
        intent.putExtra( EXTRA_TYPE, type);
        intent.putExtra( EXTRA_ID, connect_id);
        if ( device != null) {
        	String addr = device.getAddress();
        	String name = device.getName();
        	if ( name == null) name = addr;
        	intent.putExtra( EXTRA_NAME, name);
        	intent.putExtra( EXTRA_ADDR, addr);
        }
        if ( data != null) {
            intent.putExtra( EXTRA_DATA, data);
        }
        sendBroadcast( intent);
    }
    

	/**
	 * Little-endian reader. The low nibble of the Android FORMAT_* constants is the byte width, so
	 * the bounds check covers every format. For example, UINT16 at offset 3 of a 4-byte array
	 * gives 3+2>4 and returns 0.
	 */
	int getIntValue( int format, byte[] bytes, int offset) {
		if ( bytes == null || offset < 0 || offset + ( format & 0x0F) > bytes.length) {
			return 0;
		}
		switch( format) {
			case BluetoothGattCharacteristic.FORMAT_UINT8:
				return bytes[ offset] & 0xFF;
			case BluetoothGattCharacteristic.FORMAT_UINT16:
				return (bytes[ offset] & 0xFF) | ((bytes[ offset + 1] & 0xFF) << 8);
			case BluetoothGattCharacteristic.FORMAT_SINT16:
				// The high byte is not masked, so its sign carries into the int. For example
				// {0x38, 0xFF} gives 0x38 | 0xFFFFFF00, which is -200.
				return (bytes[ offset] & 0xFF) | (bytes[ offset + 1] << 8);
			case BluetoothGattCharacteristic.FORMAT_UINT32:
				return (bytes[ offset  ] & 0xFF) |
					   ((bytes[ offset+1] & 0xFF) << 8) |
		               ((bytes[ offset+2] & 0xFF) << 16) | ((bytes[ offset + 3] & 0xFF) << 24);
			default:
				return 0;
		}
	}
	
	
	/**
	 * Decodes a characteristic value into EXTRA_DATA as a keyword followed by numbers, and sends
	 * one ACTION_DATA_AVAILABLE per call. Fields that are absent or out of bounds read as 0
	 * through getIntValue, so short packets never throw.
	 */
	void broadcast( String uuid, byte[] bytes) {

		Intent intent = new Intent( ACTION_DATA_AVAILABLE);
        intent.putExtra( EXTRA_TYPE, type);
        intent.putExtra( EXTRA_ID, connect_id);

		// The hex form goes on every data broadcast, including UUIDs with no decoder below.
		String byte_string = byte_string( bytes);

		intent.putExtra( EXTRA_BYTES, byte_string);
		
		int flags = 0;
		int value = 0;
		int index = 0;
		
		// Matched by prefix before the exact-match branches, so this UUID family is handled first.
		// The value is one signed 16-bit number, for example "tmp -200".
		if ( uuid.startsWith("0000fff2")) {

			String data = "tmp";
			value = getIntValue( BluetoothGattCharacteristic.FORMAT_SINT16, bytes, 0);
			data += " " + value; 
			
			log( data);
			intent.putExtra( EXTRA_DATA, data);
			sendBroadcast( intent);
			return;
		}
		
		if ( uuid.equals( BATTERY_LEVEL)) {
			String data = "bat";
			data += " " + getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 0);
			log( data);
			intent.putExtra( EXTRA_DATA, data);
			sendBroadcast( intent);
			return;
			
		}
		else if ( uuid.equals( CYCLING_POWER_CONTROL_POINT)) {
			// Each missing byte reads as 0. A one-byte value 0x80 therefore becomes "ctrl 800000".
			int v0 = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 0);
			int v1 = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 1);
			int v2 = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 2);
			String s = String.format( "ctrl %02X%02X%02X", v0, v1, v2);
			log( s);
			intent.putExtra( EXTRA_DATA, s);
			sendBroadcast( intent);
			return;
		}
		else if ( uuid.equals( INDOOR_BIKE_DATA)) {
			
			// The flag bits say which fields follow. Every present field must advance index even
			// when its value is dropped, or the fields after it would be read at the wrong offset.
			index = 0;
	        
	        flags = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
	        // Data starts at byte 2, past the 16-bit flags.
	        index += 2;
	        
	        int speed = -1;
	        int cadence = -1;
	        int power = -1;
	        int distance = -1;
	        
	        // speed 2 (present when the more-data bit 0 is clear)
	        if ( ( flags & 0x01) == 0) {
	            // This bit is inverted: speed is present when bit 0 is clear. Fields that are not
	            // present keep -1 in the output.
	            speed = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
	            index += 2;
	        }
	        
	        // ave speed 2
	        if ( ( flags & 0x02) != 0) {
	            // Read only to step over the field. Index still advances by 2.
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
	            index += 2;
	        }
	        
	        // cadence 2
	        if ( ( flags & 0x04) != 0) {
	            cadence = (int) ( getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index));
	            index += 2;
	        }
	        
	        // ave cadence 2
	        if ( ( flags & 0x08) != 0) {
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
	            index += 2;
	        }
	        
	        // distance 3
	        if ( ( flags & 0x10) != 0) {
	        	// The 24-bit distance is put together from three little-endian bytes. For example
	        	// 10 27 00 gives 0x002710, which is 10000.
	        	int byte0 = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, index);
	        	int byte1 = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, index + 1);
	        	int byte2 = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, index + 2);
	            distance = ( ( ( byte2 << 16) + ( byte1 << 8) + byte0));
	            index += 3;
	        }
	        
	        // resistance 2
	        if ( ( flags & 0x20) != 0) {
	            getIntValue( BluetoothGattCharacteristic.FORMAT_SINT16, bytes, index);
	            index += 2;
	        }
	        
	        // power 2
	        if ( ( flags & 0x40) != 0) {
	            power = (int) ( getIntValue( BluetoothGattCharacteristic.FORMAT_SINT16, bytes, index));
	            index += 2;
	        }

	        // ave power 2
	        if ( ( flags & 0x80) != 0) {
	            getIntValue( BluetoothGattCharacteristic.FORMAT_SINT16, bytes, index);
	            index += 2;
	        }
	        
	        // expended energy 5
	        if ( ( flags & 0x100) != 0) {
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index + 2);
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, index + 4);
	            index += 5;
	        }
	        
	        // heart rate 1
	        if ( ( flags & 0x200) != 0) {
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, index);
	            index += 1;
	        }
	        
	        // metabolic equivalent 1
	        if ( ( flags & 0x400) != 0) {
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, index);
	            index += 1;
	            
	        }
	        
	        // elapsed time 2
	        if ( ( flags & 0x800) != 0) {
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
	            index += 2;
	        }
	        
	        // remaining time 2
	        if ( ( flags & 0x1000) != 0) {
	            // This is the last field, so index is not advanced.
	            getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
	        }
	        
			// The order is distance, speed, power, cadence. For example 44 00 E8 03 5A 00 96 00
			// (flags 0x44) gives "fit -1 1000 150 90".
			String string = "fit " + distance + " " + speed + " " + power + " " + cadence;
			intent.putExtra( EXTRA_DATA, string);
			sendBroadcast( intent);
			return;
			
		}
		
		
		
		else if ( uuid.equals( TEMPERATURE_MEASUREMENT)) {
			// Byte 0 holds flags. Bit 0 marks a Fahrenheit value and bit 1 marks a timestamp after
			// the value.
			value = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 0);
			// Bytes 1 to 4 hold a medical-format float: a signed 24-bit mantissa and a signed
			// 8-bit decimal exponent.
			int raw = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT32, bytes, 1);
			// (raw << 8) >> 8 sign-extends the low 24 bits, and raw >> 24 is an arithmetic shift
			// that keeps the exponent's sign. Mantissa 0x000172 with exponent 0xFF gives 370 ×
			// 10^-1 = 37.0.
			float tmp = (float) ( ( ( raw << 8) >> 8) * Math.pow( 10, raw >> 24));
			// For example, 98.6 becomes (98.6 - 32) × 5 / 9 = 37.0.
			if ( ( value & 0x01) != 0) { // FAHRENHEIT selected
				tmp = ( tmp - 32) * 5 / 9;
			}
			if ( ( value & 0x02) != 0) {
				int seconds = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, 5);
				int year    = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 7);
				int month   = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 8);
				int day     = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 9);
				int hour    = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 10);
			}
			String data = "tmp";
			// Sent in hundredths of a Celsius degree, rounded half up. 37.0 is sent as "tmp 3700".
			int temp = (int) ( (100.0f * tmp) + 0.5f );
			data += String.format( " %d", temp); 
			log( "broadcast: tmp");
			log( "uuid = " + uuid);
			log( "bytes = " + byte_string);
			log( data);
			intent.putExtra( EXTRA_DATA, data);
			sendBroadcast( intent);
			
			return;
		}
		else if ( uuid.equals( HEART_RATE_MEASUREMENT)) {

			// Flag bit 0 selects a 16-bit heart rate instead of 8 bits. Bit 3 means a 16-bit field
			// follows, which is skipped.
			flags = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 0);
			index = 1;
			if ( ( flags & 0x01) != 0) {
				value = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
				index += 2;
			}
			else {
				value = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, index);
				index++;
			}
			
			if ( ( flags & 0x08) != 0) {
				int ee = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
				index += 2;
			}
			
			String data = String.format( "hrt %d", value); 
			
			// Reads 16-bit values while at least two bytes remain, so a stray last byte is
			// ignored. Each value is scaled by 1/1.024 and rounded. For example 10 48 00 04 gives
			// "hrt 72 1000".
			while ( bytes != null && index < bytes.length - 1) {
				int val = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
				index += 2;
				int temp = (int) ( ( (float) val / 1.024f) + 0.5f );
				data += " " + temp;
			}
			intent.putExtra( EXTRA_DATA, data);
			
			sendBroadcast( intent);
			return;
			
		}
		else if ( uuid.equals( CYCLING_POWER_MEASUREMENT)) {
			// Flags are 16-bit and power is a signed 16-bit value at byte 2. Optional fields start
			// at byte 4, and any that are absent stay -1.
			flags = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, 0);
			int power      = getIntValue( BluetoothGattCharacteristic.FORMAT_SINT16, bytes, 2);
			int balance    = -1;
			int crank_freq = -1;
			int time_ms    = -1;
			int crank_rotations = -1;
			int wheel_rotations = -1;
			int wheel_time = -1;
			index = 4;
			if ( ( flags & 0x01) != 0) {
				balance = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, index);
				index += 1;
			}
			if ( ( flags & 0x04) != 0) {
				int crank_speed = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
				// The two-byte field under bit 2 is divided by 32 and rounded, so 64 becomes 2.
				crank_freq = (int) ( ( (float) crank_speed / 32.0f) + 0.5f );
				index += 2;
			}
			if ( ( flags & 0x10) != 0) {
					wheel_rotations = (int) ( getIntValue( BluetoothGattCharacteristic.FORMAT_UINT32, bytes, index));
					int speed = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index + 4);
					// Wheel time is divided by 2.048, so 2048 becomes 1000. The wheel block is 6
					// bytes: a 32-bit count and a 16-bit time.
					wheel_time = (int) ( ( (float) speed / 2.048f) + 0.5f );
					index += 6;
			}
			if ( ( flags & 0x20) != 0) {
					crank_rotations = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
					int time = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index + 2);
					// Crank time uses 1/1.024 scaling, so 1024 becomes 1000. This is the last
					// field read, so index is not advanced.
					time_ms = (int) ( ( (float) time / 1.024f) + 0.5f );
			}
			// Output order is power, balance, crank_freq, wheel_rotations, wheel_time,
			// crank_rotations, time_ms.
			String data = "pwr " + power + " " + balance + " " + crank_freq + " " + wheel_rotations + " " + wheel_time + " " + crank_rotations + " " + time_ms;
			intent.putExtra( EXTRA_DATA, data);
			sendBroadcast( intent);
			return;
		}
		
		else if ( uuid.equals( CSC_MEASUREMENT)) {
			// Absent fields default to 0 here, not -1 as in the other decoders.
			flags = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, bytes, 0);
			index = 1;
			int wheel_rotations = 0;
			int wheel_time_ms = 0;
			int crank_time_ms = 0;
			int crank_rotations = 0;
			if ( ( flags & 0x01) != 0) {
				wheel_rotations = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT32, bytes, index);
				int wheel_time = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index + 4);
				// For example a wheel time of 2048 becomes 2000, after 2048 / 1.024 is rounded.
				wheel_time_ms = (int) ( ( (float) wheel_time / 1.024f ) + 0.5f );
				index += 6;
				
			}
			if ( ( flags & 0x02) != 0) {

				crank_rotations = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index);
				int crank_time = getIntValue( BluetoothGattCharacteristic.FORMAT_UINT16, bytes, index + 2);
				crank_time_ms = (int) ( ( (float) crank_time / 1.024f) + 0.5f );
				index += 4;
			}
			// Output order is wheel count, wheel time, crank count, crank time. With only bit 1
			// set, a value such as "cad 0 0 12 1000" results.
			String data = "cad " + wheel_rotations + " " + wheel_time_ms + " " + crank_rotations + " " + crank_time_ms;
			intent.putExtra( EXTRA_DATA, data);
			sendBroadcast( intent);

			return;
		}
		
		// UUIDs with no decoder are logged and broadcast with EXTRA_BYTES but no EXTRA_DATA.
		log( "");
		log( "broadcast");
		log( "uuid = " + uuid);
		log( "bytes = " + byte_string);

		sendBroadcast( intent);
	}
    

    /**
     * Hands out the LocalBinder made in onCreate. It is never null, even when Bluetooth setup
     * failed.
     */
    @Override
    public IBinder onBind( Intent intent) {
    	log( "onBind");
        return iBinder;
    }

    /**
     * Releases the GATT connection when the last client unbinds, so a client must stay bound for
     * as long as it wants the link.
     */
    @Override
    public boolean onUnbind( Intent intent) {
        log( "onUnBind");
        close();
        return super.onUnbind( intent);
    }
    
    
    /**
     * Also closes the connection in case the service is destroyed without an unbind.
     */
    @Override
    public void onDestroy() {
    	log( "onDestroy");
    	close();
        super.onDestroy();
    }
    
    
    /**
     * Called after an unexpected drop or a failed connection. It closes the current handle and
     * schedules a fresh connectGatt on a background thread. reconnect_count limits this to 5 tries
     * between successes.
     */
    void reconnect() {
    	log( "RECONNECT (" + reconnect_count + ")");
    	log( "addr = " + connectAddress);
    	reconnect_count++;
    	if ( reconnect_count >= 5) {
    		log( "CANCELED: too many trials");
    		return;
    	}
        // The old handle is released before the new connectGatt, so only one client handle exists
        // at a time.
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
    	// The wait happens off the callback thread. The check afterwards works because close()
    	// sets bluetoothGatt to null and disconnect() empties connectAddress.
    	MyThread thread = new MyThread() {
    		public void run() {
    			sleep( 1000);
    			// Skipped when disconnect() or close() was called during the wait.
    			if ( connectAddress.equals("") || bluetoothGatt == null) return;
        		// This reuses the device from the last connect() and the same callback, so the new
        		// connection reports through the same handlers.
        		bluetoothGatt = bluetoothDevice.connectGatt( getApplicationContext(), autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
    		}
    	};
    	thread.start();
    }
    
    
    
    /**
     * The binder is created before any Bluetooth lookups, so binding works even if the early
     * returns below leave the adapter and callback unset.
     */
    @SuppressLint("NewApi")
	public void onCreate() {
        super.onCreate();
        log( "onCreate");

        iBinder = new LocalBinder();
        
        bluetoothManager = (BluetoothManager) getSystemService( BLUETOOTH_SERVICE);
        
        if ( bluetoothManager == null) {
        	log( "bluetoothManager = null");
        	return;
        }
        
        bluetoothAdapter = bluetoothManager.getAdapter();
        
        if ( bluetoothAdapter == null) {
        	log( "bluetoothAdapter = null");
        	return;
        }

        // One callback is shared by every connection and reconnection. All results leave it as
        // broadcasts or flag changes that the writer threads poll.
        bluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState) {
            	
            	BluetoothDevice device = gatt.getDevice();
            	
            	log( "onConnectionStateChange");
            	log( "status = " + status);
                log( "newState = " + newState);
            	
            	// Any failed status is reported as ACTION_ERROR with the code in EXTRA_DATA. Only
            	// code 22 also starts a reconnect.
            	if ( status != BluetoothGatt.GATT_SUCCESS)  {
            		String msg = "Connect Failed (" + status + ")";
            		log( msg);
        			broadcastDeviceMessage( ACTION_ERROR, device, msg);
	            	if ( status == 22) reconnect();
            		return;
            	}
            	else if ( newState == BluetoothProfile.STATE_CONNECTED) {
                    log( "STATE_CONNECTED");	
                    // Recorded so that connect() with the same address can reuse this handle.
                    deviceAddress = device.getAddress();
                    String msg = "";
                    // EXTRA_DATA holds the number of reconnect attempts this took, or "" on a
                    // first try. The counter is then reset.
                    if ( reconnect_count > 0) msg = "" + reconnect_count;
        			broadcastDeviceMessage( ACTION_CONNECTED, device, msg);
                    reconnect_count = 0;
                    // Service discovery goes on asynchronously and ends in onServicesDiscovered.
                    if ( !bluetoothGatt.discoverServices()) {
                    	log( "discoverServices FAILED");
                       	gatt.close();
                    }
            	}
                else if ( newState == BluetoothProfile.STATE_DISCONNECTED) {
            		log( "STATE_DISCONNECTED");
            		log( "addr = " + connectAddress);
                    // Check if UNEXPECTED disconnect
            		if ( !connectAddress.equals("")) {
                		// connectAddress is non-empty here, so disconnect() was not called and the
                		// link is re-established.
                		log( "UNEXPECTED DISCONNECT");
                    	reconnect();
            		}
            		else {
            			log( "broadcast");
                		
                		// This is the expected path after disconnect(). Clearing deviceAddress
                		// makes the next connect() create a new handle.
                		deviceAddress = "";
            			broadcastDeviceMessage( ACTION_DISCONNECTED, device, null);
                		gatt.close();
            		}
                }
            }

            // API 33 form, which receives the value directly. The SDK checks in this pair are
            // complementary, so each read is handled only once on any version.
            @Override
            @TargetApi(33)
            public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {

            	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            		return;
            	}

	           	log( "onDescriptorRead");
            	log( "value = " + byte_string(value));
	           	if ( status != BluetoothGatt.GATT_SUCCESS) {
		           	log( "ERROR: status = " + status);
	           	}
	           	
            }

            // Pre-33 form. It returns at once on 33 and later so reads are not handled twice.
            @Override
            @TargetApi(18)
            public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            		// use the other version instead
            		return;
            	}
            		
            	log( "onDescriptorRead");

	           	if ( status != BluetoothGatt.GATT_SUCCESS) {
		           	log( "ERROR: status = " + status);
	           	}
	           	
            }
            
            // Signals the writeDescriptor thread. On failure the flag stays false and that thread
            // times out.
            @Override
            @TargetApi(18)
            public void onDescriptorWrite( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            	
            	log( "onDescriptorWrite " + descriptorWriteCount);
            	
            	if ( status != BluetoothGatt.GATT_SUCCESS) {
		            log( "ERROR: status = " + status);
	            }
            	else {
		            descriptorWritten = true;
            	}
            }
            
            
            // Only logged.
            public void onServiceChanged( BluetoothGatt gatt) {
            	log( "onServiceChanged");
            }
            
            // On success, clients may call getSupportedGattServices(). The broadcast carries no
            // device fields.
            @Override
            public void onServicesDiscovered( BluetoothGatt gatt, int status) {
            	log( "onServicesDiscovered");
	        	if ( status == BluetoothGatt.GATT_SUCCESS) {
	        		broadcastDeviceMessage( ACTION_SERVICES_DISCOVERED, null, null);
	            }
	        	else {
		            log( "ERROR: status = " + status);
	        	}
	        	
            }
            
            // API 33 read result with the value passed in. It is decoded and broadcast like a
            // notification.
            @Override
            @TargetApi(33)
            public void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {

            	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            		return;
            	}

            	String uuid = characteristic.getUuid().toString();
            	log( "onCharacteristicRead");
            	log( "uuid = " + uuid.substring(0,8));
	        	if ( status == BluetoothGatt.GATT_SUCCESS) {
	            	log( "value = " + byte_string(value));
		        	broadcast( uuid, value);
	            } 
	        	else {
	            	log( "ERROR: status = " + status);
	        	}
        	
            }
            
           
            // Pre-33 path. The value is taken from the characteristic object because this overload
            // receives none.
            @Override
            @TargetApi(18)
            public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            	
            	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            		// use the other version instead
            		return;
            	}
            		

            	String uuid = characteristic.getUuid().toString();
            	log( "onCharacteristicRead");
            	log( "uuid = " + uuid.substring(0,8));
	        	if ( status == BluetoothGatt.GATT_SUCCESS) {
	            	byte[] bytes = characteristic.getValue();
	            	log( "value = " + byte_string(bytes));
		        	broadcast( uuid, bytes);
	            } 
	        	else {
	            	log( "ERROR: read status = " + status);
	        	}
	        	
            }
            
            // There is a single override for every API level. Success sets the flag polled by the
            // writeCharacteristic thread.
            @Override
            @TargetApi(18)
            public void onCharacteristicWrite( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            	
            	String uuid = characteristic.getUuid().toString();
            	log( "onCharacteristicWrite " + characteristicWriteCount);
            	log( "uuid = " + uuid.substring( 0,8));
	        	if ( status == BluetoothGatt.GATT_SUCCESS) {
		        	log( "success: status = " + status);
           			characteristicWritten = true;
	        	}
	        	else {
	             	log( "ERROR: status = " + status);
	        	}
	        	
            }
            
            // Notifications and indications on API 33 and later. Every value goes to broadcast();
            // only control-point values are logged here.
            @Override
            @TargetApi(33)
            public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            	
            	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            		return;
            	}

            	String uuid = characteristic.getUuid().toString();
            	if ( uuid.equals( CYCLING_POWER_CONTROL_POINT)) {
                	log( "onCharacteristicChanged " + uuid.substring(0,8));
            	}
	        	broadcast( uuid, value);
	        	
            }
            
            // Pre-33 notification path. It takes the value from the characteristic and skips on
            // 33+ so the event is handled only once.
            @Override
            @TargetApi(18)
            public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            	
            	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            		// use the other version instead
            		return;
            	}
            		

            	String uuid = characteristic.getUuid().toString();
	        	byte[] bytes = characteristic.getValue();
	        	if ( uuid.equals( CYCLING_POWER_CONTROL_POINT)) {
                	log( "onCharacteristicChanged " + uuid.substring(0,8));
	        	}
	        	
        		
	        	broadcast( uuid, bytes);
	        	
            }

        };
    }
    
    
    
	/**
	 * Returns whether a connection attempt was started, not whether it succeeded. The outcome
	 * arrives later as ACTION_CONNECTED or ACTION_ERROR. The id is stored for EXTRA_ID.
	 */
	public boolean connect( String address, int id) {
		
		log( "");
		log( "connect");
		log( "addr = " + address);
		log( "id   = " + id);
        
        // Stored before validation, so an expected-or-unexpected decision in the callback uses
        // this address.
        connectAddress = address;
        reconnect_count = 0;
        connect_id = id;

        if ( address == null) {
        	log( "address = null");
        	return false;
        }

        // Same device as the open handle, so reconnect it rather than opening a second one.
        if ( bluetoothGatt != null && address.equals(deviceAddress)) {
            log( "existing connection");
            return bluetoothGatt.connect();
        }

        bluetoothDevice = null;
    	
    	try {
    		// getRemoteDevice throws IllegalArgumentException for a badly formed address. That is
    		// logged and treated as device not found.
    		bluetoothDevice = bluetoothAdapter.getRemoteDevice( address);
    	}
    	catch( Exception ex) {
    		log( ex.toString());
    	}
    	
        
        if ( bluetoothDevice == null) {
        	log( "Device not found.");
        	return false;
        }

        log( "new connection");
        // Any previous handle is released before opening a new one.
        close();
                
        bluetoothGatt = bluetoothDevice.connectGatt( this, autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        
        if ( bluetoothGatt == null) {
        	log( "ERROR: bluetoothGatt == null");
        	return false;
        }
        
        return true;
    }

	
	
	
	/**
	 * Clearing connectAddress first makes the later STATE_DISCONNECTED close the handle and
	 * broadcast ACTION_DISCONNECTED instead of reconnecting.
	 */
	public void disconnect() {
		log( "");
		log( "disconnect");
		connectAddress = "";
        if ( bluetoothGatt == null) {
        	log( "ERROR: bluetoothGatt == null");
        	return;
        }
		bluetoothGatt.disconnect();
	}

	
    /**
     * Disconnects, releases and forgets the handle. A reconnect thread that is still waiting sees
     * null and stops.
     */
    public void close() {
    	log( "close");
    	if ( bluetoothGatt == null) {
    		log( "Gatt = null");
    		return;
    	}
		bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }
    
    
    
    /**
     * Starts an asynchronous read whose result reaches onCharacteristicRead and then broadcast().
     * Characteristics without the read property are ignored.
     */
    public void readCharacteristic( BluetoothGattCharacteristic characteristic) {
    	
    	String uuid = characteristic.getUuid().toString();
    	log( "");
    	log( "readCharacteristic");
    	log( "uuid = " + uuid.substring(0,8));

    	if ( bluetoothGatt == null) {
    		log( "ERROR: bluetoothGatt = null");
    		return;
    	}
    	int properties = characteristic.getProperties();
		if ( ( properties & PROPERTY_READ) == 0) {
			log( "NO READ PROPERTY");
			return;
		}
		bluetoothGatt.readCharacteristic( characteristic);
    }
    

    
    /**
     * Writes the given bytes to the characteristic's configuration descriptor on a background
     * thread. It retries the start up to 5 times, then polls up to 10 times for onDescriptorWrite.
     */
    @SuppressLint("NewApi")
	void writeDescriptor( BluetoothGattCharacteristic characteristic, byte[] bytes) {
    	
    	log( "WRITE DESCRIPTOR");
    	
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor( UUID.fromString( CLIENT_CHARACTERISTIC_CONFIGURATION));

		if ( descriptor == null) {
        	log( "ERROR: DESCRIPTOR == null");
        	return;
        }
        
        // Before API 33 the value travels on the descriptor object. From 33 on it is passed to
        // writeDescriptor directly.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        	descriptor.setValue( bytes);
        }
        
        // Reset before the thread starts, so the poll below waits for this write's callback.
        descriptorWritten = false;
        descriptorWriteCount = 0;
        
        MyThread thread = new MyThread() {
        	
        	public void run() {

        		boolean result = false;
        		// A false start, such as when another GATT operation is in progress, is retried
        		// after sleep(250).
        		for ( int i = 0; i < 5; i++) {
		        	
		        	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			        	result = bluetoothGatt.writeDescriptor( descriptor);
			        }
			        else {
			        	result = bluetoothGatt.writeDescriptor( descriptor, bytes) == BluetoothStatusCodes.SUCCESS;
			        }
		
		        	if ( result) break;
		        	else {
		        		log( "writeDescriptor failed: " + i);
		        		sleep( 250);
		        	}
        		}
        		
        		// Waits at most 10 sleep(250) steps for onDescriptorWrite. The failure is only
        		// logged.
        		while ( !descriptorWritten) {
        			if ( descriptorWriteCount >= 10) break;
        			descriptorWriteCount++;
        			sleep( 250);
        		}
            	if ( !descriptorWritten) log( "WRITE_DESCRIPTOR FAILED");
        	}
        };
        thread.start();
    }

	
    /**
     * Same retry-then-poll scheme as writeDescriptor, using WRITE_TYPE_DEFAULT. The value is
     * passed on the characteristic before API 33 and as an argument from 33 on.
     */
    @SuppressLint("NewApi")
	public void writeCharacteristic( BluetoothGattCharacteristic characteristic, byte[] bytes) {

    	String uuid = characteristic.getUuid().toString();
    	log( "WRITE CHARACTERISTIC");
    	log( "uuid  = " + uuid.substring( 0,8));
    	String hex_string = byte_string( bytes);
    	log( "value = " + hex_string);

    	if ( bluetoothGatt == null) {
    		log( "ERROR: bluetoothGatt = null");
    		return;
    	}
    	
    	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    		characteristic.setValue( bytes);
    		characteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    	}
        // Flags are reset before the thread starts, so only this write's onCharacteristicWrite
        // ends the poll.
        characteristicWritten = false;
        characteristicWriteCount = 0;
        
        MyThread thread = new MyThread() {
        	public void run() {
	       	
        		boolean result = false;
    			for ( int i = 0; i < 5; i++) {
    			
		        	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
		        		result = bluetoothGatt.writeCharacteristic( characteristic);
		        	}
		        	else {
		        		result =  bluetoothGatt.writeCharacteristic( characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
		        	}
		        	
	    			if ( result) break;
	        		else {
		        		log( "writeCharacteristic failed: i = " + i);
		        		sleep( 250);
	        		}
	        	}
	        	
        		
       			// Gives up after 10 polls of sleep(250) each and logs the failure.
       			while ( !characteristicWritten) {
       				if ( characteristicWriteCount >= 10) break;
       				characteristicWriteCount++;
       				sleep( 250);
       			}
               	if ( !characteristicWritten) log( "WRITE_CHARACTERISTIC FAILED");

    		}
        };
        thread.start();
    }
   
    

    
    /**
     * Turns on local delivery and then writes the configuration descriptor on the remote device.
     * Values then come through onCharacteristicChanged and broadcast().
     */
    public void startNotification( BluetoothGattCharacteristic characteristic) {

    	String uuid = characteristic.getUuid().toString();
    	
    	log( "");
    	log( "startNotification");
    	log( "uuid = " + uuid.substring(0,8));

    	if ( bluetoothGatt == null) {
    		log( "ERROR: bluetoothGatt = null");
    		return;
    	}
    	
		int properties = characteristic.getProperties();
		if ( ( ( properties & PROPERTY_NOTIFY) == 0) &&
			 ( ( properties & PROPERTY_INDICATE) == 0)) {
			log( "NO NOTIFY/INDICATE PROPERTY");
			return;
		}
		
		// If local registration fails, no descriptor is written.
		if ( !bluetoothGatt.setCharacteristicNotification( characteristic, true)) {
			log( "setCharacteristicNotification(true): FAILED");
			return;
		}

		// Notification is chosen when both properties are present.
		if ( ( properties & PROPERTY_NOTIFY) != 0) {
			log( "ENABLE NOTIFICATION");
			writeDescriptor( characteristic, ENABLE_NOTIFICATION_VALUE);
		}
		else if ( ( properties & PROPERTY_INDICATE) != 0) {
			log( "ENABLE INDICATION");
			writeDescriptor( characteristic, ENABLE_INDICATION_VALUE);
		}
		
		return;
    }
    
    
    
    /**
     * Only turns off local delivery through setCharacteristicNotification. Unlike
     * startNotification, it writes no descriptor.
     */
    public void stopNotification( BluetoothGattCharacteristic characteristic) {

    	String uuid = characteristic.getUuid().toString();
		log( "");
    	log( "stopNotification " + uuid.substring(0,8));


    	if ( bluetoothGatt == null) {
    		log( "ERROR: bluetoothGatt = null");
    		return;
    	}
    	
		if ( !bluetoothGatt.setCharacteristicNotification( characteristic, false)) {
			log( "setCharacteristicNotification(false): FAILED");
		}
    }
	
    /**
     * Returns null when no connection handle exists. The list is filled once
     * ACTION_SERVICES_DISCOVERED has been broadcast.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if ( bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }
    
    
}
