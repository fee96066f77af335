/*
 * Exercises the sensor paths of the main activity: ANT+ belts and power meters registered in
 * AntPluginPcc's static device list, and a Bluetooth LE heart rate belt built from Robolectric's
 * Bluetooth shadows. Each test launches the activity and uses a new RecordingTest only for its
 * deliver, which passes the activity's commands to the recording service and idles the looper.
 * until loops call deliver repeatedly so that connection states can settle. The ANT tests go
 * through the search dialog of the ANT + menu; the Bluetooth test goes through a scan, a GATT
 * connection and a heart rate notification that must show on the first data page.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.MainActivityTest.choose;
import static com.cyratia.stracks.MainActivityTest.menu;
import static com.cyratia.stracks.MainActivityTest.toast;
import static com.cyratia.stracks.MainActivityTest.until;
import static com.cyratia.stracks.MainActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.Button;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sensors: ANT+ (the plugins' stand-in) through the menu's ANT + dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SensorsTest {
    /**
     * The device list and full_version are static, so they are cleared after each test to keep
     * later tests from seeing these devices or the full edition.
     */
    @After public void clear() {
        AntPluginPcc.removeAllDevices();
        sTracksRoot.full_version = false;
    }

    static void install_ant_plugins() {
        // The three package names are installed in the shadow package manager, so the app finds
        // the ANT plugins present.
        for (String pkg : new String[] {"com.dsi.ant.plugins.antplus", "com.dsi.ant.service.socket", "com.dsi.ant.server"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @Test public void the_ant_search_list_disconnects_a_sensor_and_calibrates_the_power_meter() {
        Application app = RuntimeEnvironment.getApplication();
        install_ant_plugins();
        // the belt and the power meter that were connected last time
        app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("ant_hrate_connect_name", "4711").putString("ant_power_connect_name", "4712").commit();
        // Device numbers 4711 and 4712 match the names saved above as last connected, so both are
        // expected to connect at launch.
        AntPlusHeartRatePcc belt = new AntPlusHeartRatePcc(4711, "HRM");
        AntPlusBikePowerPcc meter = new AntPlusBikePowerPcc(4712, "PWR");
        AntPluginPcc.addDevice(belt);
        AntPluginPcc.addDevice(meter);
        sTracksActivity a = Start.launch();
        // A RecordingTest used only for its deliver helper and the service that helper keeps.
        RecordingTest service = new RecordingTest();
        // Each pass delivers pending commands and idles; both states must read 2 before the menu
        // is used.
        until(() -> { service.deliver(app); return a.ant_hrate_state == 2 && a.ant_power_state == 2; });

        menu(a, "ANT +");
        view(a, Button.class, a.string_search).performClick();
        // Calibration is chosen from the search list, and the toast reports the power meter's
        // answer.
        choose(a, a.string_calibration);
        service.deliver(app);
        assertEquals("Manual Calibration: SUCCESS", toast());

        menu(a, "ANT +");
        view(a, Button.class, a.string_search).performClick();
        choose(a, "Auto Zero");
        service.deliver(app);
        assertEquals("Auto Zero On: SUCCESS", toast());

        menu(a, "ANT +");
        view(a, Button.class, a.string_search).performClick();
        // The entry text joins the disconnect label, two spaces, the heart rate label and the
        // device number.
        choose(a, a.string_disconnect + ":  " + a.string_heartrate + "  4711");
        service.deliver(app);
        // Only the belt is closed: its state drops to 0 while the power meter keeps 2.
        assertEquals(DeviceState.CLOSED, belt.getCurrentDeviceState());
        assertEquals(0, a.ant_hrate_state);
        assertEquals(2, a.ant_power_state);
    }

    @Test public void the_ant_search_finds_a_belt_and_a_power_meter_and_connects_them() {
        Application app = RuntimeEnvironment.getApplication();
        install_ant_plugins();
        AntPluginPcc.addDevice(new AntPlusHeartRatePcc(4711, "HRM"));
        AntPluginPcc.addDevice(new AntPlusBikePowerPcc(4712, "PWR"));
        sTracksActivity a = Start.launch();
        RecordingTest service = new RecordingTest();
        // The activity must see ANT as available, with at least one belt listed, before the dialog
        // is opened.
        until(() -> { service.deliver(app); return a.ant_available && !a.ant_hrate_device_list.isEmpty(); }); // the service scans
        for (String device : new String[] {a.string_heartrate + ":  4711", a.string_power + ":  4712"}) {
            menu(a, "ANT +"); // the dialog asks the service for a new scan, and the user waits for it
            // The search button is pressed only after both devices are listed again from the new
            // scan.
            until(() -> { service.deliver(app); return a.ant_hrate_device_list.contains("4711") && a.ant_power_device_list.contains("4712"); });
            view(a, Button.class, a.string_search).performClick();
            // Each device is picked by its label, two spaces and its number.
            choose(a, device);
            service.deliver(app);
        }
        // Once both states read 2, the saved names must be the device numbers.
        until(() -> { service.deliver(app); return a.ant_hrate_state == 2 && a.ant_power_state == 2; });
        assertEquals("4711", a.ant_hrate_device_name);
        assertEquals("4712", a.ant_power_device_name);
    }

    @Test public void the_bluetooth_control_screen_takes_a_connect_tap_before_its_service_is_bound() {
        sTracksActivity a = Start.launch();
        a.start_bluetooth_control("belt", "00:11:22:33:44:55"); // a long press on the device
        // Only create() runs, so the activity has not started or bound its service when connect is
        // tapped; the address from the intent must still show.
        com.cyratia.activity.BluetoothControlActivity c = org.robolectric.Robolectric.buildActivity(
                com.cyratia.activity.BluetoothControlActivity.class, shadowOf(a).getNextStartedActivity()).create().get();
        c.findViewById(R.id.connect_button).performClick();
        assertEquals("00:11:22:33:44:55", ((android.widget.TextView) c.findViewById(R.id.device_address)).getText().toString());
    }

    /**
     * The Bluetooth heart rate service and measurement UUIDs, and the client characteristic
     * configuration descriptor that is written to turn notifications on.
     */
    static final String HR_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb", HR_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb",
            CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    @Test public void a_bluetooth_heart_rate_belt_is_found_connected_and_its_beats_shown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingTest.flat_terrain(app);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice belt = adapter.getRemoteDevice("00:11:22:33:44:55");
        // the belt's heart rate service, as it offers it
        android.bluetooth.BluetoothGattService hr = new android.bluetooth.BluetoothGattService(java.util.UUID.fromString(HR_SERVICE), 0);
        android.bluetooth.BluetoothGattCharacteristic beats = new android.bluetooth.BluetoothGattCharacteristic(java.util.UUID.fromString(HR_MEASUREMENT),
                android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        beats.addDescriptor(new android.bluetooth.BluetoothGattDescriptor(java.util.UUID.fromString(CONFIG), android.bluetooth.BluetoothGattDescriptor.PERMISSION_WRITE));
        hr.addCharacteristic(beats);
        // the service that the recording service binds for a heart rate belt
        com.cyratia.share.bluetooth.Bluetooth.HrateLeService le = org.robolectric.Robolectric.buildService(com.cyratia.share.bluetooth.Bluetooth.HrateLeService.class).create().get();
        // The shadow maps the HrateLeService component to this instance's binder, so a bind from
        // the app gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.cyratia.share.bluetooth.Bluetooth.HrateLeService.class),
                le.onBind(new android.content.Intent()));

        sTracksActivity a = Start.launch();
        sTracksRoot.full_version = true; // what lies behind the paid edition, for this test only
        RecordingTest service = new RecordingTest();
        service.deliver(app);
        menu(a, "Bluetooth");
        // Choosing heart rate in the Bluetooth menu starts an LE scan.
        MainActivityTest.pick(a.bt_menu, a.string_heartrate);
        android.bluetooth.le.BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A result is queued on the shadow scanner; once a callback is registered, the loop below
        // also calls every registered callback with the same result.
        shadowOf(scanner).addScanResult(new android.bluetooth.le.ScanResult(belt, null, -50, 0));
        // Waits, idling the looper on each pass, until the app has registered a scan callback.
        until(() -> { MainActivityTest.idle(); return !shadowOf(scanner).getScanCallbacks().isEmpty(); });
        for (android.bluetooth.le.ScanCallback c : shadowOf(scanner).getScanCallbacks())
            c.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(belt, null, -50, 0));
        // The belt is picked in the dialog by its address.
        MainActivityTest.choose(a, "00:11:22:33:44:55");
        until(() -> { service.deliver(app); return !shadowOf(belt).getBluetoothGatts().isEmpty(); }); // connects
        android.bluetooth.BluetoothGatt gatt = shadowOf(belt).getBluetoothGatts().get(0);
        // The service and its notifying characteristic become discoverable on that GATT before the
        // connection is reported, so the app finds them when it discovers services.
        shadowOf(gatt).addDiscoverableService(hr);
        shadowOf(gatt).allowCharacteristicNotification(beats);
        shadowOf(belt).simulateGattConnectionChange(android.bluetooth.BluetoothGatt.GATT_SUCCESS, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
        service.deliver(app);
        service.ride(app);
        until(() -> { // the belt beats on; the first data page shows them
            // In the measurement, a flags byte of 0 means the rate follows as one unsigned byte,
            // here 142; (byte) 142 is negative as a Java byte, so it must be read unsigned to show
            // 142.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, beats, new byte[] {0, (byte) 142});
            service.deliver(app);
            // The field labelled data_label[22] on page 0 must show 142 once trimmed of padding.
            return "142".equals(RecordingTest.field(a, 0, a.data_label[22]).trim());
        });
    }
}
