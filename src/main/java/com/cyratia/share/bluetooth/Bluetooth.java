/*
 * Wraps one Bluetooth LE sensor link of a given type ("hrt", "pwr", "cad", "tmp", "fit" or "any")
 * around a bound BluetoothLeService and the broadcasts that service sends back. connect() binds
 * the service class for the type, then starts a device connection tagged with a connect id. The
 * receiver keeps only broadcasts whose type and id match. On service discovery it resolves the
 * notify, read, control, init and battery characteristics by UUID prefix and starts notifications
 * and reads. Results reach update_device, update_data, handle_message and writeLog, which have
 * empty bodies here, so they go nowhere unless a subclass overrides them.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.cyratia.share.system.MyThread;

import java.util.List;

public class Bluetooth {

    final int UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;

    Context context;
    /**
     * Type key compared with EXTRA_TYPE on every broadcast and used by connect() to choose which
     * service class to bind.
     */
    String bt_type;

    public void setNotifyCharacteristic(String uuid, String name) {
        this.bt_notify_uuid = uuid;
        this.bt_notify_name = name;
    }
    public void setControlCharacteristic(String uuid, String name) {
        this.bt_control_uuid = uuid;
        this.bt_control_name = name;
    }

    public void setBatteryCharacteristic(String uuid, String name) {
        this.bt_battery_uuid = uuid;
        this.bt_battery_name = name;
    }

    public void setAutoConnect(boolean value) {
        this.bt_auto_connect = value;
    }

    public void setAutoControl(boolean value) {
        this.bt_auto_control = value;
    }

    public void setLogData(boolean value) {
        this.bt_log_data = value;
    }

    public boolean getAutoConnect() {
        return bt_auto_connect;
    }

    public int getConnectCount() {
        return bt_connect_count;
    }

    public String getConnectAddress() {
        return bt_connect_addr;
    }

    public String getDeviceAddress() {
        return bt_device_addr;
    }

    public String getDeviceName() {
        return bt_device_name;
    }

    public String getType() {
        return bt_type;
    }

    /**
     * For example a type of "hrt" gives the label "HRT".
     */
    public String getLabel() {
        return bt_type.toUpperCase();
    }

    /**
     * Builds uppercase hex with two digits per byte after a "0x" prefix, so {0x0C, 0x01} gives
     * "0x0C01" and an empty array gives just "0x".
     */
    String byteString(byte[] b) {
        String s = "0x";
        for (int i=0; i<b.length; i++) s+= String.format("%02X", b[i]);
        return s;
    }

    //
    // Bluetooth
    //

    BroadcastReceiver btReceiver = null;

    /**
     * A new connection is built on each connect() and cleared by disconnect() after unbinding.
     */
    ServiceConnection btServiceConnection;

    /**
     * Set from the binder in onServiceConnected and cleared by onServiceDisconnected or close();
     * every use checks it for null because a background thread may run after it is gone.
     */
    BluetoothLeService btLeService = null;

    /**
     * Each characteristic slot pairs an 8-character UUID prefix and a log label with the
     * characteristic that scanCharacteristics resolves; an empty prefix means the slot is never
     * matched.
     */
    String bt_notify_uuid  = "";
    String bt_notify_name  = "";
    BluetoothGattCharacteristic bt_notify_characteristic = null;

    String bt_read_uuid  = "";
    String bt_read_name  = "";
    BluetoothGattCharacteristic bt_read_characteristic = null;

    String bt_battery_uuid  = "";
    String bt_battery_name  = "";
    BluetoothGattCharacteristic bt_battery_characteristic = null;

    String bt_control_uuid  = "";
    String bt_control_name  = "";
    BluetoothGattCharacteristic bt_control_characteristic = null;

    /**
     * bt_init_bytes are written to the init characteristic only on the first successful service
     * discovery after connect().
     */
    String bt_init_uuid  = "";
    String bt_init_name  = "";
    byte []bt_init_bytes = null;
    BluetoothGattCharacteristic bt_init_characteristic = null;

    String bt_device_addr  = "";
    String bt_device_name = "";

    /**
     * bt_connect_addr is the address asked for in connect(), while bt_device_addr is filled only
     * when the service reports ACTION_CONNECTED and is emptied again on disconnect.
     */
    String bt_connect_addr  = "";
    String bt_connect_data = "";
    /**
     * Starts at a value from 0 to 999 taken from the clock and is incremented by each connect(),
     * so broadcasts still carrying the id of an earlier connection fail the check in the receiver.
     */
    int bt_connect_id = 0;
    /**
     * Counts successful service discoveries since the last connect(), which resets it to 0.
     */
    int bt_connect_count = 0;

    boolean bt_auto_connect = false;
    /**
     * When true, the zero-offset control write is sent automatically once services are found,
     * provided a control characteristic exists.
     */
    boolean bt_auto_control = true;
    boolean bt_log_data = false;

    /**
     * Sets the default characteristic prefixes for the type; the setters can replace them later,
     * but they must be called before services are discovered to take effect.
     */
    public Bluetooth(Context context, String type) {

        this.context = context;
        bt_type = type;
        bt_connect_id = (int)(System.currentTimeMillis()%1000);
        bt_battery_name =  "Battery Level";
        // Every type, including "any", looks for a battery characteristic; "any" sets nothing
        // else, so it finds no notify characteristic and its device is reported as unavailable.
        bt_battery_uuid =  "00002a19";
        if (type.equals("hrt"))
        {
            bt_notify_name =  "Heart Rate Measurement";
            bt_notify_uuid =  "00002a37";
        }
        if (type.equals("pwr"))
        {
            bt_notify_name =  "Cycling Power Measurement";
            bt_notify_uuid =  "00002a63";
            bt_control_name = "Cycling Power Control Point";
            bt_control_uuid = "00002a66";
        }
        if (type.equals("cad"))
        {
            bt_notify_name =  "CSC Measurement";
            bt_notify_uuid =  "00002a5b";
        }
        if (type.equals("tmp"))
        {
            bt_notify_name =  "Temperature Measurement";
            bt_notify_uuid =  "0000fff6";
            bt_read_name =  "Real Time Data";
            bt_read_uuid =  "0000fff2";
        }
        if (type.equals("fit"))
        {
            bt_notify_name =  "Indoor Bike Data";
            bt_notify_uuid =  "00002ad2";
        }

        // The receiver only takes effect once registerReceiver() has been called.
        btReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
                final int id = intent.getIntExtra("EXTRA_ID", 0);
                final String type = intent.getStringExtra("EXTRA_TYPE");
                final String name = intent.getStringExtra("EXTRA_NAME");
                final String addr = intent.getStringExtra("EXTRA_ADDR");
                final String data = intent.getStringExtra("EXTRA_DATA");
                final String bytes = intent.getStringExtra("EXTRA_BYTES");

                 // Check For Multiple BT Services
                if (!type.equals(bt_type)) return;
                // A mismatched id means the broadcast belongs to an earlier connect() call, so it
                // is logged and dropped before any state changes.
                if (id != bt_connect_id) {
                    writeLog("WRONG ID: " + id + " != " + bt_connect_id);
                    return;
                }

                // Data broadcasts can be frequent, so they are logged only when bt_log_data is
                // set, while every other action is always logged.
                if (!action.equals("ACTION_DATA_AVAILABLE") || bt_log_data)
                {
                    writeLog("");
                    writeLog("BT Receiver (" + type + ")");
                    writeLog(action);

                    if (name != null) writeLog("name = " + name);
                    if (addr != null) writeLog("addr = " + addr);
                    if (data != null) writeLog("data = " + data);
                }

                // Errors are passed to handle_message and change no connection state.
                if (action.equals("ACTION_ERROR"))
                {
                    handle_message("Error: " + data);
                    return;
                }

                // The data sent with the connect event is kept so it can be passed on again once
                // the device is reported as available.
                if (action.equals("ACTION_CONNECTED"))
                {
                    bt_device_addr = addr;
                    bt_device_name = name;
                    bt_connect_data = data;
                    update_device(name, addr, "connected", data);
                }

                // The stored name and address are reported first and only then cleared, so
                // update_device still receives the device that went away.
                if (action.equals("ACTION_DISCONNECTED"))
                {
                    update_device(bt_device_name, bt_device_addr, "disconnected", "");
                    bt_device_addr = "";
                    bt_device_name = "";
                    return;
                }

                // Resolving the characteristics must come first, because whether a notify
                // characteristic is found decides between "unavailable" and "available".
                if (action.equals("ACTION_SERVICES_DISCOVERED"))
                {
                    scanCharacteristics(btLeService);

                    if (bt_notify_characteristic == null)
                    {
                        update_device(bt_device_name, bt_device_addr, "unavailable", "");
                        return;
                    }

                    update_device(bt_device_name, bt_device_addr, "available", bt_connect_data);
                    bt_connect_count++;

                    // Notifications on the main characteristic start right away; everything else
                    // waits for the background thread below.
                    btLeService.startNotification(bt_notify_characteristic);

                    // Reads, the control write and the init write run on a separate thread after a
                    // sleep(1000), so they come after the notification request instead of being
                    // issued at the same moment.
                    new MyThread()
                    {
                        public void run()
                        {
                            sleep(1000);

                            // The service may have been disconnected or closed during the pause,
                            // so it is checked again here.
                            if (btLeService == null)
                            {
                                writeLog("ACTION_SERVICES_DISCOVERED: btLeService = null");
                                return;
                            }

                            if (bt_battery_characteristic != null)
                                btLeService.readCharacteristic(bt_battery_characteristic);

                            if (bt_read_characteristic != null)
                                btLeService.readCharacteristic(bt_read_characteristic);

                            // writeControl turns "0x0c" into the single byte 0x0C and reports the
                            // result through handle_message.
                            if (bt_auto_control && bt_control_characteristic != null)
                                writeControl("Zero Offset", "0x0c");

                            if (bt_init_characteristic != null)
                            {
                                btLeService.startNotification(bt_init_characteristic);

                                // A bt_connect_count of 1 here means this is the first discovery
                                // since connect(), so a later rediscovery on the same connection
                                // does not send the init bytes again.
                                if (bt_init_bytes != null && bt_connect_count <= 1)
                                {
                                    String sInit = byteString(bt_init_bytes);
                                    writeLog("Init: " + bt_init_name);
                                    writeLog(sInit);
                                    handle_message(bt_init_name + "  " + sInit);

                                    // Waits again after enabling init notifications so the write
                                    // is not sent right behind that request.
                                    sleep(1000);
                                    btLeService.writeCharacteristic(bt_init_characteristic, bt_init_bytes);
                                }
                            }
                        }
                    }.start();
                    return;
                }

                if (action.equals("ACTION_DATA_AVAILABLE"))
                {
                    if (data == null) return;

                    // Values in EXTRA_DATA are separated by spaces; a single space gives an array
                    // of one empty string, which is still passed on.
                    String []b = data.split(" ");
                    if (b.length > 0)
                        update_data(b);

                    return;
                }
            }
        };
    }

    /**
     * These plain action strings must match the action strings the service puts on its broadcasts
     * for the receiver to see them.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ERROR");
        filter.addAction("ACTION_CONNECTED");
        filter.addAction("ACTION_DISCONNECTED");
        filter.addAction("ACTION_SERVICES_DISCOVERED");
        filter.addAction("ACTION_DATA_AVAILABLE");

        // The receiver is registered as not exported, so only broadcasts from this app reach it.
        // Before API 33 that flag is ignored, and the sender must hold the app's own signature
        // permission instead.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(btReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(btReceiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(btReceiver);
    }

    //
    //  LE Services
    //
    public static class HrateLeService extends BluetoothLeService {}
    /**
     * These are empty subclasses with one class per sensor type, so each type binds its own
     * service component and its own service instance in connect().
     */
    public static class PowerLeService extends BluetoothLeService {}
    public static class CadenceLeService extends BluetoothLeService {}
    public static class TemperatureLeService extends BluetoothLeService {}
    public static class FitnessLeService extends BluetoothLeService {}

    //
    //  Methods
    //

    public void update_device(String name, String addr, String status, String data) {};

    /**
     * connect() and disconnect() both call this with null to reset the data, so an override must
     * accept a null array.
     */
    public void update_data(String[] values) {};

    /**
     * Receives short status text for the user, such as errors, init bytes and control write
     * progress.
     */
    public void handle_message(String mesg) {};

    //
    // Logfile
    //
    public void writeLog(String s)
    {
    }

    //
    // Bluetooth Characteristic
    //
    void logCharacteristic(String label, BluetoothGattCharacteristic ch)
    {
        // Logs the label and the first eight UUID characters, then one line for each property flag
        // that is set on the characteristic.
        int charaProp;

        writeLog("");
        writeLog(label);

        // A missing characteristic is logged by label so a scan shows which expected
        // characteristic is absent.
        if (ch == null)
        {
            writeLog("CHARACTERISTIC NOT FOUND");
            return;
        }

        // uuid
        writeLog(ch.getUuid().toString().substring(0, 8));

        // property
        charaProp = ch.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            writeLog("PROPERTY_NOTIFY");
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
            writeLog("PROPERTY_INDICATE");
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
            writeLog("PROPERTY_READ");
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
            writeLog("PROPERTY_WRITE");
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
            writeLog("PROPERTY_WRITE_NO_RESPONSE");
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
            writeLog("PROPERTY_SIGNED_WRITE");
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0)
            writeLog("PROPERTY_EXTENDED_PROPS");
    }

    /**
     * With a UUID prefix it returns the last characteristic, across all services, whose UUID
     * starts with that prefix, or null if none does. With a null prefix it only lists every
     * service and characteristic, and the result stays null.
     */
    BluetoothGattCharacteristic scanCharacteristics(BluetoothLeService svc, String uuid, String label)
    {
        BluetoothGattCharacteristic ch = null;

        writeLog("");
        if (uuid == null)
            writeLog("Scan GATT Characteristics");
        else
        {
            writeLog("Find GATT Characteristic");
            writeLog(label);
            writeLog("uuid =  " + uuid);
        }

        // Returns null before searching if the service reports no GATT services or null.
        List<BluetoothGattService> gattServices = svc.getSupportedGattServices();
        if (gattServices == null || gattServices.size() == 0)
        {
            writeLog("No GATT services found");
            return null;
        }
        for(BluetoothGattService gattService: gattServices)
        {
            String sUUID = gattService.getUuid().toString();
            String sService = AllGattServices.lookup(sUUID);
            if (uuid == null)
            {
                writeLog("");
                writeLog(sService);
            }

            // characteristic
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for(BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics)
            {
                sUUID = gattCharacteristic.getUuid().toString();
                String sCharacteristic = AllGattCharacteristics.lookup(sUUID);

                // Prefix matching lets a short prefix such as "00002a19" match the full UUID
                // string the characteristic reports.
                if (uuid != null)
                    if (sUUID.startsWith(uuid)) ch = gattCharacteristic;

                if (uuid == null)
                {
                    String sProps = "";

                    int charaProp = gattCharacteristic.getProperties();
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        sProps += "notify ";
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                        sProps += "indicate ";
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
                        sProps += "read ";
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                        sProps += "write ";
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                        sProps += "write_no_response ";
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
                        sProps += "signed_write ";
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0)
                        sProps += "extended_props ";

                    writeLog("  " + sCharacteristic);
                    writeLog("    uuid  = " + sUUID.substring(0, 8));
                    writeLog("    props = " + sProps);
                }
            }
        }
        // Only in listing mode, where ch is always null, so the label is logged as not found.
        if (uuid == null) logCharacteristic(label, ch);
        return ch;
    }

    /**
     * Fills the characteristic slots used by the receiver, status(), read() and writeControl(),
     * and logs every service and characteristic it sees along the way.
     */
    void scanCharacteristics(BluetoothLeService svc)
    {
        writeLog("Scan GATT Characteristics");

        List<BluetoothGattService> gattServices = svc.getSupportedGattServices();
        if (gattServices == null || gattServices.size() == 0)
        {
            writeLog("No GATT services found");
            return;
        }

        // Only these three slots are cleared first; the read and init slots keep a characteristic
        // from an earlier scan if this scan finds no match for them.
        bt_notify_characteristic = null;
        bt_control_characteristic = null;
        bt_battery_characteristic = null;

        for(BluetoothGattService gattService: gattServices)
        {
            String sUUID = gattService.getUuid().toString();
            String sService = AllGattServices.lookup(sUUID);

            writeLog("");
            writeLog(sService);

            // characteristic
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for(BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics)
            {
                sUUID = gattCharacteristic.getUuid().toString();
                String sCharacteristic = AllGattCharacteristics.lookup(sUUID);

                // A slot is filled only when its prefix is non-empty, and if several
                // characteristics match, the last one seen wins.
                if (!bt_notify_uuid.equals(""))
                    if (sUUID.startsWith(bt_notify_uuid)) bt_notify_characteristic = gattCharacteristic;

                if (!bt_read_uuid.equals(""))
                    if (sUUID.startsWith(bt_read_uuid))   bt_read_characteristic = gattCharacteristic;

                if (!bt_init_uuid.equals(""))
                    if (sUUID.startsWith(bt_init_uuid))   bt_init_characteristic = gattCharacteristic;

                if (!bt_control_uuid.equals(""))
                    if (sUUID.startsWith(bt_control_uuid)) bt_control_characteristic = gattCharacteristic;

                if (!bt_battery_uuid.equals(""))
                    if (sUUID.startsWith(bt_battery_uuid)) bt_battery_characteristic = gattCharacteristic;

                // This listing checks only four property flags, while logCharacteristic checks all
                // seven.
                String sProps = "";

                int charaProp = gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    sProps += "notify ";
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
                    sProps += "read ";
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                    sProps += "write ";
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) sProps += "indicate ";

                writeLog("  " + sCharacteristic);
                writeLog("    uuid  = " + sUUID.substring(0, 8));
                writeLog("    props = " + sProps);
            }
        }

        // A summary line is written for each slot that has a name, showing either the resolved
        // characteristic or that it was not found.
        if (!bt_notify_name.equals("")) logCharacteristic(bt_notify_name, bt_notify_characteristic);
        if (!bt_read_name.equals(""))   logCharacteristic(bt_read_name, bt_read_characteristic);
        if (!bt_init_name.equals(""))   logCharacteristic(bt_init_name, bt_init_characteristic);
        if (!bt_control_name.equals(""))  logCharacteristic(bt_control_name, bt_control_characteristic);
        if (!bt_battery_name.equals(""))  logCharacteristic(bt_battery_name, bt_battery_characteristic);
    }

    /**
     * "battery" is the only request handled; any other string, or a call before the service is
     * bound, does nothing.
     */
    public void status(String s)
    {
        if (btLeService == null) return;

        if (s.equals("battery"))
        {
            if (bt_battery_characteristic != null)
                btLeService.readCharacteristic(bt_battery_characteristic);
        }
    }

    /**
     * The value arrives later through the receiver, not as a return value.
     */
    public void read()
    {
        if (btLeService == null) return;

        if (bt_read_characteristic != null)
            btLeService.readCharacteristic(bt_read_characteristic);
    }

    /**
     * Without a resolved control characteristic or a bound service, this reports "<label> failed."
     * and sends nothing.
     */
    public void writeControl(String label, String value)
    {
        if (bt_control_characteristic == null || btLeService == null)
        {
            handle_message(label +  " failed.");
            return;
        }

        // The string must start with two characters such as "0x" and fit in an int; other input
        // makes parseInt throw NumberFormatException.
        int n = Integer.parseInt(value.substring(2), 16);
        // Takes one byte per two hex digits and stores them least significant first, so "0x0c"
        // gives {0x0C} and "0x0102" gives n = 258 and the bytes {0x02, 0x01}.
        int len = (value.length() - 2) / 2;
        byte b[] = new byte[len];
        for (int i=0; i<len; i++)
            b[i] = (byte)((n >> i*8) & 0xff);

        // Notifications on the control characteristic are enabled before the write so that any
        // response to the write is delivered through the receiver.
        btLeService.startNotification(bt_control_characteristic);
        String s = byteString(b);
        writeLog(label + "  " + bt_control_name);
        writeLog(s);
        handle_message(label +  " ...");
        btLeService.writeCharacteristic(bt_control_characteristic, b);
    }

    /**
     * Binding is asynchronous: the device connection starts only after onServiceConnected has run,
     * plus a short delay.
     */
    public void connect(String addr)
    {
        // Incrementing the id first means broadcasts from the previous connection, including its
        // disconnect, are dropped from here on.
        bt_connect_id++;

        writeLog("");
        writeLog("connect " + bt_type);
        writeLog("connect id = " + bt_connect_id);
        writeLog("address = " + addr);
        writeLog("");

        // A non-empty device name means an earlier connection was reported as connected, so that
        // connection is torn down and unbound before a new one is bound.
        if (!"".equals(bt_device_name)) disconnect();

        bt_device_addr = "";
        bt_connect_addr = addr;
        bt_connect_count = 0;

        // Tells the data consumer to reset before the new device sends values.
        update_data(null);

        btServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                writeLog("onServiceConnected: " + bt_type);
                // getService may return null, and in that case no connection is attempted.
                btLeService = BluetoothLeService.getService(iBinder);
                if (btLeService == null)
                {
                    writeLog("btLeService = null");
                    return;
                }

                // Type, auto-connect and the log writer are set before connect() is called, so the
                // service tags its broadcasts with this type and logs through this object.
                btLeService.setType(bt_type);
                btLeService.setAutoConnect(bt_auto_connect);
                btLeService.setLogWriter(new BluetoothLeService.LogWriter()
                {
                    public void write(String s)
                    {
                        writeLog(s);
                    }
                });

                new MyThread()
                {
                    public void run()
                    {
                        sleep(500);
                        // The current bt_connect_id is passed along so that the broadcasts the
                        // service sends for this connection pass the id check in the receiver.
                        if (btLeService == null || !btLeService.connect(addr, bt_connect_id))
                            writeLog("btLeService.connect(" + bt_type + "): FAILED ");
                        else
                            writeLog("btLeService.connect(" + bt_type + "): OK ");
                    }
                }.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                writeLog("onServiceDisconnected");
                // The service is closed and dropped here, so later calls to status, read or
                // writeControl see null and do nothing.
                if (btLeService != null) btLeService.close();
                btLeService = null;
            }
        };

        writeLog("bind LE Services");
        // Only the six known type strings select a service class to bind.
        Intent bindIntent = null;
        if (bt_type.equals("hrt")) bindIntent = new Intent(context, HrateLeService.class);
        if (bt_type.equals("pwr")) bindIntent = new Intent(context, PowerLeService.class);
        if (bt_type.equals("cad")) bindIntent = new Intent(context, CadenceLeService.class);
        if (bt_type.equals("tmp")) bindIntent = new Intent(context, TemperatureLeService.class);
        if (bt_type.equals("fit")) bindIntent = new Intent(context, FitnessLeService.class);
        if (bt_type.equals("any")) bindIntent = new Intent(context, BluetoothLeService.class);
        context.bindService(bindIntent, btServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing when no service is bound; otherwise it drops the device link, unbinds and
     * clears the data.
     */
    public void disconnect()
    {
        writeLog("btLeService.disconnect " + bt_type);
        if (btLeService == null)
        {
            writeLog("btLeService == null");
            return;
        }
        // A failure in the service's disconnect is only logged, so unbinding still runs.
        try
        {
            btLeService.disconnect();
        }
        catch (Exception e)
        {
            writeLog(e.toString());
        }

        writeLog("unbind btServiceConnection");
        // unbindService throws if the connection is not bound, so that error is caught and logged
        // as well.
        try
        {
            context.unbindService(btServiceConnection);
        }
        catch (Exception e)
        {
            writeLog(e.toString());
        }
        // btLeService is not cleared here; it stays set until onServiceDisconnected or close().
        btServiceConnection = null;

        update_data(null);
    }

    /**
     * Closes and drops the service reference without unbinding, so a binding made by connect()
     * stays in place until disconnect().
     */
    public void close()
    {
        writeLog("BLUETOOTH: CLOSE");
        if (btLeService != null) btLeService.close();
        btLeService = null;
    }
}
