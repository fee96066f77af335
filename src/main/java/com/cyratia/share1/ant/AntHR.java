/*
 * Wraps the ANT+ heart-rate plugin: it scans for monitors, connects to one chosen by device
 * number, and forwards readings and status to hook methods that a subclass overrides.
 * startHeartRateScanning opens an AsyncScanController whose results fill hrDeviceList, one entry
 * per device number. connectToHeartRateDevice picks from that list and requests access through the
 * same controller, so a scan must be running first. Once connected, hrPcc's subscriptions feed the
 * heart-rate, RR-interval and battery hooks, and every status goes through handleDeviceMessage
 * with sensor "hrate" and a word such as scanning, device, connected, battery, state or stopped.
 */
package com.cyratia.share1.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;

public class AntHR {
    Context ctxt;
    /**
     * Shared across instances; each constructor takes the next number for instance, used in log
     * lines and in the scanning message.
     */
    static int instance_count = 0;
    int instance;
    /**
     * Connected device or null; set by the access callback and cleared on disconnect, failed
     * access or a DEAD state.
     */
    AntPlusHeartRatePcc hrPcc = null;
    AsyncScanController<AntPlusHeartRatePcc> hrScanController = null;
    /**
     * Devices found by the current scan, unique by ANT device number; cleared whenever scanning
     * starts or stops.
     */
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> hrDeviceList;
    /**
     * Seconds of operating time at the last battery report, and the 300 s minimum gap between
     * reports.
     */
    long hrate_battery_sec = 0, battery_interval_sec = 5 * 60;

    public int getNumberOfHeartRateDevices() { return hrDeviceList.size(); }

    /**
     * Releases whichever device is connected and reports disconnected; with none connected nothing
     * is sent.
     */
    public void disconnectHeartRateDevice(String mac) {
        if(hrPcc != null) {
            int antDeviceNumber = hrPcc.getAntDeviceNumber();
            hrPcc.releaseAccess();
            hrPcc = null;
            handleDeviceMessage("hrate", antDeviceNumber, "disconnected", "");
        }
    }

    /**
     * Reports connected with the device state, stopped when no scan exists, and otherwise restarts
     * the scan, which clears the found devices and reopens the controller.
     */
    public void updateStatus() {
        if(hrPcc != null)
            handleDeviceMessage("hrate", hrPcc.getAntDeviceNumber(),
                    "connected", hrPcc.getCurrentDeviceState().toString());
        else if(hrScanController == null)
            handleDeviceMessage("hrate", 0, "stopped", "");
        else
            startHeartRateScanning();
    }

    private void connectToHeartRateDevice(final AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
        // Reset on each connect so the first operating-time report of at least 300 s is forwarded.
        hrate_battery_sec = 0;
        // Returns without a request when the plugin marks the device as already connected.
        if (deviceInfo.isAlreadyConnected()) {
            return;
        }
        AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver =
                new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
            @Override
            public void onResultReceived(AntPlusHeartRatePcc _pcc, RequestAccessResult result, DeviceState state) {
                writeLog("HR connect: " + result.toString());
                switch(result) {
                case SUCCESS:
                    hrPcc = _pcc;
                    hrPcc.getDeviceName();
                    // Kept final so each subscription below tags its events with this device.
                    final int deviceNum = hrPcc.getAntDeviceNumber();
                    writeLog("DeviceNumber: " + deviceNum);
                    writeLog("DeviceState: " + state);
                    handleDeviceMessage("hrate", deviceNum, "connected", state.toString());

                    hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
                        @Override
                        public void onNewHeartRateData(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
                                              final int computedHeartRate, final long heartBeatCount,
                                              final BigDecimal heartBeatEventTime,
                                              final AntPlusHeartRatePcc.DataState dataState) {
                            handleHeartRateEvent(deviceNum, estTimestamp, computedHeartRate, heartBeatCount);
                        }
                    });

                    hrPcc.subscribeCalculatedRrIntervalEvent(new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() {
                        @Override
                        public void onNewCalculatedRrInterval(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
                              final BigDecimal rrInterval, final AntPlusHeartRatePcc.RrFlag flag) {
                            float f_rr = rrInterval.floatValue();
                            // A zero-heart-rate flag is only logged; any other interval is passed
                            // on as a float.
                            if(flag == AntPlusHeartRatePcc.RrFlag.HEART_RATE_ZERO_DETECTED)
                                writeLog("onNewCalculatedRRInterval:  HEART_RATE_ZERO_DETECTED");
                            else
                                handleRRIntervalEvent(deviceNum, estTimestamp, f_rr);
                        }
                    });

                    hrPcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver() {
                        @Override
                        public void onNewCumulativeOperatingTime(long estTimestamp,
                              EnumSet<EventFlag> eventFlags, long operatingTime) {
                            // Skips reports until battery_interval_sec has passed since the last
                            // one; 7385 s then gives 2 h and (7385 % 3600) / 60 = 3 min, sent as
                            // "2:03".
                            if(operatingTime < hrate_battery_sec + battery_interval_sec)
                                return;
                            hrate_battery_sec = operatingTime;
                            long hours = hrate_battery_sec / 3600;
                            long minutes = (hrate_battery_sec % 3600) / 60;
                            String stime = String.format("%d:%02d", hours, minutes);
                            handleDeviceMessage("hrate", deviceNum, "battery", stime);
                        }
                    });

                    hrPcc.subscribeManufacturerAndSerialEvent(
                            new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
                                @Override
                                public void onNewManufacturerAndSerial(long estTimestamp,
                                                EnumSet<EventFlag> eventFlags,
                                                int manufacturerID, int serialNumber) {
                                }
                            });

                    hrPcc.subscribeVersionAndModelEvent(
                            new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
                                @Override
                                public void onNewVersionAndModel(long estTimestamp,
                                                         EnumSet<EventFlag> eventFlags,
                                                         int hardwareVersion,
                                                         int softwareVersion,
                                                         int modelNumber) {
                                }
                            });

                    break;
                default:
                    // Any result other than SUCCESS leaves no device and reports connect_failed,
                    // taking the number from the scan entry since there is no plugin object.
                    hrPcc = null;
                    int antDeviceNumber = deviceInfo.getAntDeviceNumber();
                    handleDeviceMessage("hrate", antDeviceNumber, "connect_failed", result.toString());
                    break;
                }
            }
        };

        AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver =
                new AntPluginPcc.IDeviceStateChangeReceiver() {
                    @Override
                    public void onDeviceStateChange(final DeviceState newDeviceState) {
                        // The device number is taken from the scan result, so it is known even
                        // after access has been released.
                        int deviceNumber = deviceInfo.getAntDeviceNumber();
                        writeLog("HR (" + deviceNumber + ") state: " + newDeviceState);
                        // A DEAD device is released and cleared so updateStatus and disconnect see
                        // no connection; its state is still reported below.
                        if(newDeviceState == DeviceState.DEAD) {
                            if(hrPcc != null) hrPcc.releaseAccess();
                            hrPcc = null;
                        }
                        handleDeviceMessage("hrate", deviceNumber, "state", newDeviceState.toString());
                    }
                };
        // Any exception from the request is only logged; the client gets no message for it.
        try {hrScanController.requestDeviceAccess(deviceInfo, resultReceiver, deviceStateChangeReceiver);}
        catch(Exception e) {
            writeLog(e.toString());
        }
    }


    /**
     * Integer.parseInt throws NumberFormatException for text that is not a decimal integer.
     */
    public void connectToHeartRateDevice(String antdn) {
        connectToHeartRateDevice(Integer.parseInt(antdn));
    }

    /**
     * Looks up the scan entry with this number; when none was found nothing is requested and no
     * message is sent.
     */
    public void connectToHeartRateDevice(int antdn) {
        AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = null;
        for(int i = 0; i < hrDeviceList.size(); ++i) {
            AsyncScanController.AsyncScanResultDeviceInfo di = hrDeviceList.get(i);
            if(di.getAntDeviceNumber() == antdn)
                deviceInfo = di;
        }
        if(deviceInfo != null)
            connectToHeartRateDevice(deviceInfo);
    }

    public AntHR(Context ctxt) {
        this.ctxt = ctxt;

        // Pre-increment numbers instances from 1.
        instance = ++instance_count;
        writeLog("Ant Constructor: ant = " + instance);

        hrDeviceList = new ArrayList<>();
    }

    public void startHeartRateScanning() {

        writeLog("Start HR Scanning: ant = " + instance);

        // An earlier scan is shut down first, releasing any connected device, so one controller
        // and one connection exist at a time.
        if(hrScanController != null) {
            disconnectHeartRateDevice("");
            hrScanController.closeScanController();
            hrScanController = null;
        }
        hrDeviceList.clear();

        AsyncScanController.IAsyncScanResultReceiver resultReceiver =
            new AsyncScanController.IAsyncScanResultReceiver() {
                @Override
                public void onSearchStopped(RequestAccessResult reason) {
                    writeLog("HR Search Stop : " + reason.toString());
                    handleDeviceMessage("hrate", 0, "stopped", reason.toString());
                    hrScanController = null;
                }

                @Override
                public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo
                                                       deviceInfo_) {
                    final int antDeviceNumber = deviceInfo_.getAntDeviceNumber();
                    deviceInfo_.getDeviceDisplayName();

                    // A number already in the list is ignored, so each device gives one device
                    // message per scan.
                    int count = 0;
                    for (AsyncScanController.AsyncScanResultDeviceInfo di : hrDeviceList)
                        if (di.getAntDeviceNumber() == antDeviceNumber)
                            ++count;
                    if (count > 0) return;

                    writeLog("New HR Device: " + antDeviceNumber);
                    hrDeviceList.add(deviceInfo_);
                    handleDeviceMessage("hrate", antDeviceNumber, "device", "");
                }
            };

        // Cleared first so a failure, thrown or returned as null, is caught by the check below;
        // error stays null when nothing was thrown.
        hrScanController = null;
        String error = null;
        try {
            hrScanController = AntPlusHeartRatePcc.requestAsyncScanController(ctxt, 0, resultReceiver);
        }
        catch(Exception e) {
            error = e.toString();
        }
        if(hrScanController == null) {
            writeLog("hrScanController: " + error);
            handleDeviceMessage("hrate", 0, "error", error);
        }
        else {
            // Sends this object's instance number in place of a device number.
            handleDeviceMessage("hrate", instance, "scanning", "");
        }
    }

    /**
     * Releases the device, closes the scan and forgets found devices; each step checks for null,
     * so it also works when nothing is running.
     */
    public void stopHeartRateScanning() {
        writeLog("Stop HR Scanning");
        disconnectHeartRateDevice("");
        if(hrScanController != null)
            hrScanController.closeScanController();
        hrScanController = null;
        hrDeviceList.clear();
    }

    public boolean isHeartRateScanning() {
        // True from a successful start until a stop, a restart's shutdown, or the plugin ending
        // the search.
        return hrScanController != null;
    }

    // client must be able to override these events

    public void handleDeviceMessage(String sensor, int deviceNumber, String status, String message) {}
    /**
     * Receives the computed rate and the plugin's running heartbeat count.
     */
    public void handleHeartRateEvent(int deviceNumber, long estTimestamp, int bpm, long time_count) {}
    public void handleRRIntervalEvent(int devNum, long estTimestamp, float rrInterval) {}
    public void writeLog(String message) {}
}
