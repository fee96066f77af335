/*
 * Manages ANT+ sensor connections of four kinds (temperature, heart rate, bike power and bike
 * cadence) through the ANT+ plugin library, each kind with its own scan controller, list of found
 * devices and connected handle. A start*Scanning call opens an asynchronous scan whose results
 * fill the list. A connectTo* call looks a device number up in that list and requests access, and
 * a successful result subscribes to data events. All status goes out through handleDeviceMessage
 * and all readings through the handle*Event methods, whose bodies are empty here, so whatever
 * overrides them decides what happens. Connecting needs a running scan, since both the list and
 * the controller come from it.
 */
package com.cyratia.share1.ant;

import android.content.Context;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusEnvironmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Public entry points take the kind strings temp, hrate, power, cadence or all, while outgoing
 * messages name the kind as ant_temperature, ant_hrate, ant_power or ant_cadence.
 */
public class Ant extends Object {

    /**
     * Used both to show toasts and to request the plugin scan controllers, so it must stay valid
     * for as long as scans or connections are open.
     */
    Context ctxt;
    
    /**
     * Counts every construction across all objects; instance takes the new count, so the first
     * object is 1, the second 2, and so on.
     */
    static int instance_count = 0;
    /**
     * This object's 1-based number, written to the log and sent as the device number of every
     * "scanning" message.
     */
    int instance;
    
    /**
     * Every log line of the class passes through here, including the two written by the
     * constructor.
     */
    public void writeLog(String msg) {
    }
    
    /**
     * Central status hook: device is the ant_* kind, dev_num the ANT device number (0 when no
     * device applies), event a word such as device, scanning, connected, state, battery,
     * connect_failed, disconnected, stopped or error, and data its text or an empty string.
     */
    public void handleDeviceMessage(String device, int dev_num, String event, String data) {
    }
    
    public void handleCadenceEvent(int dev_num,long ts, float val) {
    }
    
    public void handlePowerCadenceEvent(int dev_num,long ts, float val) {
    }
    
    /**
     * val is the computed heart rate and cum the cumulative heart beat count, both handed on
     * unchanged from the plugin.
     */
    public void handleHeartRateEvent(int dev_num,long ts, int val, long cum) {
    }
    
    public void handlePowerEvent(int dev_num,long ts, float val) {
    }
    
    public void handlePowerTorqueEvent(int dev_num,long ts, float val) {
    }
 
    public void handlePowerWheelSpeedEvent(int dev_num,long ts, float val) {
    }
    
    public void handlePowerWheelDistanceEvent(int dev_num,long ts, float val) {
    }
    
    /**
     * val arrives already divided by 1.024 in the RR interval subscriber.
     */
    public void handleRRIntervalEvent(int dev_num,long ts, float val) {
    }
    
    public void handleTempEvent(int dev_num,long ts, float val) {
    }
    
    /**
     * Numbers the instance before logging so the constructor's log line can carry it.
     */
    public Ant(Context ctxt) {
        this.ctxt = ctxt;
        instance = ++instance_count;
        writeLog("");
        writeLog("Constructor("+instance+")");
        // The four device lists are created here and afterwards only cleared or appended to, never
        // reassigned, so scan receivers and lookups can use them without null checks.
        tempDeviceList = new ArrayList<>();
        hrDeviceList = new ArrayList<>();
        pwrDeviceList = new ArrayList<>();
        cadDeviceList = new ArrayList<>();
    }

    /**
     * Each *Pcc handle is non-null only between a SUCCESS access result and a disconnect call or a
     * DEAD state; each scan controller is non-null only while its scan is open, and the
     * search-stopped callback sets it back to null.
     */
    AntPlusEnvironmentPcc tempPcc = null;
    AsyncScanController<AntPlusEnvironmentPcc> tempScanController = null;

    AntPlusHeartRatePcc hrPcc = null;
    AsyncScanController<AntPlusHeartRatePcc> hrScanController = null;

    AntPlusBikePowerPcc pwrPcc = null;
    AsyncScanController<AntPlusBikePowerPcc> pwrScanController = null;
    
    AntPlusBikeCadencePcc	cadPcc = null;
    AsyncScanController<AntPlusBikeCadencePcc> cadScanController = null;
    
    // wheel circumference
	BigDecimal wheelCircumference = new BigDecimal("2.07");
	
	/**
	 * Last operating time, in seconds, for which a battery message went out per sensor kind. Each
	 * connect attempt resets it to 0, so the first report appears once the device's total reaches
	 * battery_interval_sec.
	 */
	long hrate_battery_sec = 0;
	long power_battery_sec = 0;
	long cadence_battery_sec = 0;
	/**
	 * 5*60 = 300 seconds between battery messages per device.
	 */
	long battery_interval_sec = 5*60; // write every five minutes
	
	/**
	 * Counts calibration messages since the last pwrManualCalibration call; only the message seen
	 * while the count is 0 produces a toast.
	 */
	private long calibration_count = 0;
	/**
	 * wheelDistance holds the latest total from the power meter, and wheelDistance0 the total at
	 * the last resetWheelDistance call; the difference is what gets reported.
	 */
	private float wheelDistance0 = 0;
	private float wheelDistance = 0;
	
    /**
     * LENGTH_SHORT keeps the toast brief; used for manual calibration feedback only.
     */
    void showToast(String s) {
        Toast.makeText(ctxt, s, Toast.LENGTH_SHORT).show();
    }
	
    /**
     * Reads the device number before releasing, since the handle is nulled right after and the
     * message still needs the number. With no connection this does nothing and sends no message.
     */
    public void disconnectTempDevice(String cmd) {
    	if (tempPcc != null) {
    		int dev_num = tempPcc.getAntDeviceNumber();
        	tempPcc.releaseAccess();
    		tempPcc = null;
        	handleDeviceMessage("ant_temperature",dev_num,"disconnected","");
    	}
    }

    /**
     * Same pattern as the temperature disconnect: capture the number, release, clear the handle,
     * then report "disconnected".
     */
    public void disconnectHeartRateDevice(String cmd) {
    	if (hrPcc != null) {
    		int dev_num = hrPcc.getAntDeviceNumber();
        	hrPcc.releaseAccess();
    		hrPcc = null;
        	handleDeviceMessage("ant_hrate",dev_num,"disconnected","");
    	}
    }
    
    /**
     * Called by startPowerScanning and stopPowerScanning as well, so restarting or stopping a scan
     * always drops a live power connection first.
     */
    public void disconnectPowerDevice(String cmd) {
    	if (pwrPcc != null) {
    		int dev_num = pwrPcc.getAntDeviceNumber();
        	pwrPcc.releaseAccess();
    		pwrPcc = null;
        	handleDeviceMessage("ant_power",dev_num,"disconnected","");
    	}
    }

    /**
     * Clearing cadPcc also makes updateStatus stop reporting the cadence sensor as connected.
     */
    public void disconnectCadenceDevice(String cmd) {
    	if (cadPcc != null) {
    		int dev_num = cadPcc.getAntDeviceNumber();
        	cadPcc.releaseAccess();
    		cadPcc = null;
        	handleDeviceMessage("ant_cadence",dev_num,"disconnected","");
    	}
    }
    
    /**
     * For each kind, reports "connected" with the current device state when a handle exists, or
     * "stopped" when neither handle nor scan exists. When a scan exists without a connection it
     * restarts that scan, which clears its device list so devices are reported anew.
     */
    public void updateStatus() {
    	
        if (tempPcc != null) {
        	handleDeviceMessage("ant_temperature",tempPcc.getAntDeviceNumber(),"connected",tempPcc.getCurrentDeviceState().toString());
        }
        else {
        	if (tempScanController == null)
            	handleDeviceMessage("ant_temperature",0,"stopped","");
        	else {
        		// Restarting closes the open controller and opens a fresh one, so each found
        		// device is announced again through a "device" message.
        		startTempScanning();
        	}
        }
        
        if (hrPcc != null) {
        	handleDeviceMessage("ant_hrate",hrPcc.getAntDeviceNumber(),"connected",hrPcc.getCurrentDeviceState().toString());
        }
        else {
        	if (hrScanController == null)
            	handleDeviceMessage("ant_hrate",0,"stopped","");
        	else
        		startHeartRateScanning();
        }
        
        if (pwrPcc != null) {
        	handleDeviceMessage("ant_power",pwrPcc.getAntDeviceNumber(),"connected",pwrPcc.getCurrentDeviceState().toString());
        }
        else {
        	if (pwrScanController == null)
            	handleDeviceMessage("ant_power",0,"stopped","");
        	else
        		startPowerScanning();
        }
        
        if (cadPcc != null) {
        	handleDeviceMessage("ant_cadence",cadPcc.getAntDeviceNumber(),"connected",cadPcc.getCurrentDeviceState().toString());
        }
        else {
        	if (cadScanController == null)
            	handleDeviceMessage("ant_cadence",0,"stopped","");
        	else
        		startCadenceScanning();
        }
    	
    }
    
    
    /**
     * Requests access to one scanned temperature device. Results and state changes arrive later
     * through the two receivers built here, which update tempPcc and report through
     * handleDeviceMessage.
     */
    private void connectToTempDevice(final AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
        // An already connected device returns here without any message, and tempPcc keeps whatever
        // it held.
        if (deviceInfo.isAlreadyConnected()) {
            return;
        }

		// Receives state changes and reports them
		final AntPlusEnvironmentPcc.IDeviceStateChangeReceiver tempDeviceStateChangeReceiver = new AntPlusEnvironmentPcc.IDeviceStateChangeReceiver() {
			@Override
			public void onDeviceStateChange(DeviceState newDeviceState) {
	            // The device number comes from the scan result, so it is available even when the
	            // handle is not set.
	            int dev_num = deviceInfo.getAntDeviceNumber();
				writeLog("TEMP (" + dev_num + ") state: " + newDeviceState);
				// A DEAD device releases and clears the handle so updateStatus no longer treats it
				// as connected; the null check covers a DEAD state arriving before or after the
				// handle was set.
				if (newDeviceState == DeviceState.DEAD) {
					if (tempPcc != null)
						tempPcc.releaseAccess();
					tempPcc = null;
		        }

				// The state is reported in every case, DEAD included, after any cleanup above.
				handleDeviceMessage("ant_temperature",dev_num,"state",newDeviceState.toString());
            }
        };

		AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc> tempResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc>() {
			// Handle the result, connecting to events on success or reporting failure to user.
			@Override
			public void onResultReceived(AntPlusEnvironmentPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
				writeLog("TMP connect: "+resultCode.toString());
				
				// Every non-SUCCESS code ends the same way: handle cleared and "connect_failed"
				// sent with the code's name.
				switch (resultCode) {
					case SUCCESS:
						tempPcc = result;
						String deviceDisplayName = result.getDeviceName();
						// Held in a final local so the data subscriber can tag every reading with
						// this device's number.
						final int dev_num = tempPcc.getAntDeviceNumber();
						writeLog("DeviceNumber: " + dev_num);
						writeLog("DeviceState: " + initialDeviceState);

						handleDeviceMessage("ant_temperature", dev_num, "connected", initialDeviceState.toString());

						tempPcc.subscribeTemperatureDataEvent(new AntPlusEnvironmentPcc.ITemperatureDataReceiver() {
							@Override
							public void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal currentTemperature, long eventCount, BigDecimal lowestTemp, BigDecimal highestTemp) {
								// reported value is scaled by 0.5
								float temp = 0.5f * currentTemperature.floatValue();
								handleTempEvent(dev_num,estTimestamp,temp);
							}
						});
						break;

					// Handled identically to the default branch below; the device number comes
					// from the scan result because there is no handle.
					case CHANNEL_NOT_AVAILABLE:
						tempPcc = null;
						int dev_id = deviceInfo.getAntDeviceNumber();
						handleDeviceMessage("ant_temperature", dev_id, "connect_failed", resultCode.toString());
						break;

					case OTHER_FAILURE:
					case DEPENDENCY_NOT_INSTALLED:
					case USER_CANCELLED:
					case UNRECOGNIZED:
					case ADAPTER_NOT_DETECTED:
					case BAD_PARAMS:
					default:
						tempPcc = null;
						dev_id = deviceInfo.getAntDeviceNumber();
						handleDeviceMessage("ant_temperature", dev_id, "connect_failed", resultCode.toString());
						break;
		        }
            }
        };

        // If the scan has stopped, tempScanController is null and the call throws; the catch only
        // logs, so no connect_failed message goes out in that case.
        try {
        	tempScanController.requestDeviceAccess(deviceInfo, tempResultReceiver, tempDeviceStateChangeReceiver);
        }
        catch (Exception e) {
            writeLog(e.toString());
        }
		
    }
    
	private void connectToHeartRateDevice(final AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
		// Reset before the already-connected check, so even a skipped attempt restarts the battery
		// reporting threshold.
		hrate_battery_sec = 0;
        if (deviceInfo.isAlreadyConnected()) {
            return;
        }

		// Receives state changes and reports them
        AntPluginPcc.IDeviceStateChangeReceiver hrDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
			@Override
			public void onDeviceStateChange(DeviceState newDeviceState) {
	            int dev_num = deviceInfo.getAntDeviceNumber();
				writeLog("HR (" + dev_num + ") state: " + newDeviceState);
				// Mirrors the temperature receiver: DEAD releases and clears hrPcc, and the state
				// is reported either way.
				if (newDeviceState == DeviceState.DEAD) {
					if (hrPcc != null)
						hrPcc.releaseAccess();
					hrPcc = null;
		        }

				handleDeviceMessage("ant_hrate", dev_num, "state", newDeviceState.toString());
            }
        };


        // Handle the result, connecting to events on success or reporting failure to user.
		AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> hrResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
			
			@Override
			public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
				writeLog("HR connect: "+resultCode.toString());
				
				// Only SUCCESS stores the handle and subscribes; all other codes clear hrPcc and
				// report "connect_failed" with the code name.
				switch (resultCode) {
					case SUCCESS:
						hrPcc = result;
			            String deviceDisplayName = result.getDeviceName();
			            final int dev_num = hrPcc.getAntDeviceNumber();
						writeLog("DeviceNumber: " + dev_num);
						writeLog("DeviceState: " + initialDeviceState);

						handleDeviceMessage("ant_hrate", dev_num, "connected", initialDeviceState.toString());

						hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
							@Override
							public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
								// The heart rate and cumulative beat count pass through unchanged,
								// tagged with the device number captured above.
								handleHeartRateEvent(dev_num, estTimestamp, computedHeartRate, heartBeatCount);
							}
						});
			        
			            hrPcc.subscribeCalculatedRrIntervalEvent(new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() {
			                @Override
			                public void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedRrInterval, AntPlusHeartRatePcc.RrFlag flag) {
								float val = calculatedRrInterval.floatValue();
								// Intervals flagged as zero heart rate are logged and dropped, so
								// handleRRIntervalEvent never sees them.
								if(flag == AntPlusHeartRatePcc.RrFlag.HEART_RATE_ZERO_DETECTED) {
									writeLog("onNewCalculatedRRInterval:  HEART_RATE_ZERO_DETECTED");
									return;
								}
			                    // For example, an interval of 1024 is passed on as 1000.
			                    handleRRIntervalEvent(dev_num,estTimestamp,val/1.024f);
			                }
			            });

				        // The lambda parameter shadows the field of the same name, so Ant.this is
				        // needed to reach the stored last-reported value.
				        hrPcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver() {
							@Override
							public void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long hrate_battery_sec) {
								// operating time in seconds
								if (hrate_battery_sec < Ant.this.hrate_battery_sec+battery_interval_sec)
									return;
								// A report happens only once the new time is at least 300 s past
								// the last one; with last = 3600, a value of 3800 is skipped and
								// 3900 is stored and reported.
								Ant.this.hrate_battery_sec = hrate_battery_sec;
								// Tracing 3900: seconds = 300, hours = 1, minutes = 5.
								long seconds = hrate_battery_sec%3600; // get seconds in hour
								long hours = hrate_battery_sec/3600;   // get hours
								long minutes = seconds/60; // get minutes

								seconds %= 60;
								
								// Formats hours and minutes only, so 3900 becomes "1:05"; the
								// seconds remainder is not part of this message.
								String s = String.format("%d:%02d",hours,minutes);
								handleDeviceMessage("ant_hrate",dev_num,"battery",s);
							}
                });

			 
					hrPcc.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
                    @Override
                    public void onNewManufacturerAndSerial(long estTimestamp,
                            EnumSet<EventFlag> eventFlags,
                            int manufacturerID, int serialNumber)
                    {
                    }
                });

					hrPcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
							@Override
							public void onNewVersionAndModel(long estTimestamp,
															 EnumSet<EventFlag> eventFlags,
															 int hwVersion, int modelNumber, int swVersion)
							{
							}
						});

				        break;

					case CHANNEL_NOT_AVAILABLE:
						hrPcc = null;
						int dev_id = deviceInfo.getAntDeviceNumber();
						handleDeviceMessage("ant_hrate", dev_id, "connect_failed", resultCode.toString());
						break;

					case OTHER_FAILURE:
					case DEPENDENCY_NOT_INSTALLED:
					case USER_CANCELLED:
					case UNRECOGNIZED:
					case ADAPTER_NOT_DETECTED:
					case BAD_PARAMS:
					default:
						hrPcc = null;
						dev_id = deviceInfo.getAntDeviceNumber();
						handleDeviceMessage("ant_hrate", dev_id, "connect_failed", resultCode.toString());
						break;
		        }
			} 
        };

        try {
        	hrScanController.requestDeviceAccess(deviceInfo, hrResultReceiver, hrDeviceStateChangeReceiver);
        }
        catch (Exception e) {
            writeLog(e.toString());
        }
		
	}


	/**
	 * Integer.parseInt throws NumberFormatException for text that is not a decimal integer, before
	 * any lookup happens.
	 */
	public void connectToHeartRateDevice(String id) {
		int dev_id = Integer.parseInt(id);
		connectToHeartRateDevice(dev_id);
	}
	
	/**
	 * Searches the list filled by the current scan; an unknown number, or an empty list after a
	 * stop or restart, silently does nothing. The loop keeps the last match, but the scan receiver
	 * stores each number at most once.
	 */
	public void connectToHeartRateDevice(int dev_id) {
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = null;
        for (int n=0; n<hrDeviceList.size(); n++) {
        	AsyncScanController.AsyncScanResultDeviceInfo an_hrInfo = hrDeviceList.get(n);
        	int ant_dev_num = an_hrInfo.getAntDeviceNumber();
        	if (ant_dev_num == dev_id)
        		deviceInfo = an_hrInfo;
        }
        if (deviceInfo != null)
        	connectToHeartRateDevice(deviceInfo);
	}
	
    private void connectToPowerDevice(final AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
		// Resets the power battery threshold for this attempt, even if the device turns out to be
		// already connected.
		power_battery_sec = 0;
        if (deviceInfo.isAlreadyConnected()) {
            return;
        }

		// Receives state changes and reports them
		AntPluginPcc.IDeviceStateChangeReceiver pwrDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
			@Override
			public void onDeviceStateChange(DeviceState newDeviceState) {
            	int dev_num = deviceInfo.getAntDeviceNumber();
                writeLog("PWR ("+dev_num+") state: "+newDeviceState);
				// Clearing pwrPcc here also makes pwrManualCalibration and pwrSetAutoZero fall
				// back to their not-connected paths.
				if (newDeviceState == DeviceState.DEAD) {
					if (pwrPcc != null)
						pwrPcc.releaseAccess();
					pwrPcc = null;
		        }
				handleDeviceMessage("ant_power",dev_num,"state",newDeviceState.toString());
            }
        };

		// Handle the result, connecting to events on success or reporting failure to user.
		AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> pwrResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
			
			@Override
			public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
				writeLog("PWR connect: "+resultCode.toString());
				
				// Unlike the temperature and heart rate receivers, this switch lists only SUCCESS,
				// and every other code takes the default branch.
				switch (resultCode) {
					case SUCCESS:
						pwrPcc = result;
			            String deviceDisplayName = pwrPcc.getDeviceName();
			            // Captured once so every subscriber below reports under this device
			            // number.
			            final int dev_num = pwrPcc.getAntDeviceNumber();
						writeLog("DeviceNumber: " + dev_num);
						writeLog("DeviceState: " + initialDeviceState);

						handleDeviceMessage("ant_power", dev_num, "connected", initialDeviceState.toString());

						pwrPcc.subscribeCalculatedPowerEvent(new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
							@Override
							public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower) {
								String ds = dataSource.toString();
								int dint = dataSource.ordinal();
								final float p = calculatedPower.floatValue();
								// Calculated power goes out as a float with the estimated
								// timestamp.
								handlePowerEvent(dev_num, estTimestamp, p);
							}
                });

				pwrPcc.subscribeCalculatedTorqueEvent(new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {
							@Override
							public void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedTorque) {
								String ds = dataSource.toString();
								int dint = dataSource.ordinal();
								final float tq = calculatedTorque.floatValue();

								handlePowerTorqueEvent(dev_num, estTimestamp, tq);
							}
                });

                // Both wheel receivers below are built with the circumference as it stands at
                // connect time.
                final BigDecimal cc = wheelCircumference;
                pwrPcc.subscribeCalculatedWheelSpeedEvent(new AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver(cc) {
							@Override
							public void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedSpeed) {
								String ds = dataSource.toString();
								int dint = dataSource.ordinal();
								// Dividing by 3.6 turns a km/h figure into m/s; for example, 36
								// becomes 10.
								final float sp = calculatedSpeed.floatValue()/3.6f; // m/s

								handlePowerWheelSpeedEvent(dev_num, estTimestamp, sp);
							}
                });
                
                pwrPcc.subscribeCalculatedWheelDistanceEvent(new AntPlusBikePowerPcc.CalculatedWheelDistanceReceiver(cc) {
							@Override
							public void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedWheelDistance) {
								String ds = dataSource.toString();
								int dint = dataSource.ordinal();
								// The latest total is kept in a field so resetWheelDistance can
								// take it as the new baseline. For example, with a baseline of
								// 1200, a total of 1500 is reported as 300.
								wheelDistance = calculatedWheelDistance.floatValue();

								handlePowerWheelDistanceEvent(dev_num, estTimestamp, wheelDistance-wheelDistance0);
							}
                });                
                
                
                // Cadence from the power meter reaches handlePowerCadenceEvent through the
                // instantaneous cadence subscription below, not through this one.
                pwrPcc.subscribeCalculatedCrankCadenceEvent(new AntPlusBikePowerPcc.ICalculatedCrankCadenceReceiver() {
							@Override
							public void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedCrankCadence) {
								String ds = dataSource.toString();
								final float cadence = calculatedCrankCadence.floatValue();
								int dint = dataSource.ordinal();
							}
                });
                
                pwrPcc.subscribeInstantaneousCadenceEvent(new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
							@Override
							public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, int instantaneousCadence) {
								String ds = dataSource.toString();
								int dint = dataSource.ordinal();
								// The integer cadence is widened to float for the shared handler
								// signature.
								handlePowerCadenceEvent(dev_num,estTimestamp,instantaneousCadence);
							}
                });
                
                
                pwrPcc.subscribeTorqueEffectivenessEvent(new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {
							@Override
							public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long measurementTimestamp, BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness) {
							}
                });
                
				

                pwrPcc.subscribePedalPowerBalanceEvent(new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {
							@Override
							public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedal, int percentPowerDistribution) {
								 // right/left pedal power distribution
							}
                });
                
                
                pwrPcc.subscribePedalSmoothnessEvent(new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
							@Override
							public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long measurementTimestamp, boolean calculatedFromTorque, BigDecimal leftPedalSmoothness, BigDecimal rightPedalSmoothness) {
								// pedal smoothness
							}
                });
                
                pwrPcc.subscribeRawCtfDataEvent(new AntPlusBikePowerPcc.IRawCtfDataReceiver() {
                    @Override
                    public void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags,long measurementTimestamp, BigDecimal calculatedWheelTorque, BigDecimal calculatedTorque, long rawWheelPeriod)
                    {
                    }
                });
                
                // Builds a toast text from the calibration id, optional data, optional
                // manufacturer bytes and optional offset, and shows it for the first message after
                // a manual calibration request.
                pwrPcc.subscribeCalibrationMessageEvent(new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
                    @Override
                    public void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CalibrationMessage calibrationMessage)
                    {
                        Integer calibrationData = calibrationMessage.calibrationData;
                        AntPlusBikePowerPcc.CalibrationId calibrationId = calibrationMessage.calibrationId;
                        Integer ctfOffset = calibrationMessage.ctfOffset;
                        
                        String msg_bytes = "";                        
                        // Manufacturer bytes are rendered only for the two custom calibration ids;
                        // each byte is signed, so bytes 0x01 and 0xFF become "[1][-1]".
                        if (calibrationId == AntPlusBikePowerPcc.CalibrationId.CUSTOM_CALIBRATION_RESPONSE ||
                        		calibrationId == AntPlusBikePowerPcc.CalibrationId.CUSTOM_CALIBRATION_UPDATE_SUCCESS) {
                        	byte[] msg = calibrationMessage.manufacturerSpecificData;
                            for ( byte b : msg ) {
                            	Integer ib = Integer.valueOf(b);
                            	msg_bytes = msg_bytes + "[" + ib + "]";
                            }
                        }
                        // Post-increment: the message arriving at count 0 continues and every
                        // later one returns. pwrManualCalibration sets the count back to 0; before
                        // any such call the first message ever seen also gets through.
                        if (calibration_count++ > 0)
                        	return;

                        String msg_txt = "";
                        
                        // Display our message on the screen, as a toast alert
                        String text = "";
                        // Null data and offset, and an empty byte string, are left out, so the
                        // text may be just the id name.
                        msg_txt = text + calibrationId.toString();
                        if(calibrationData != null) msg_txt += "\n data = " + calibrationData.toString();
                        if (msg_bytes.length() > 0) msg_txt += "\n bytes = " + msg_bytes;
                        if(ctfOffset != null) msg_txt += "\n offset = " + ctfOffset.toString();
                        
                        showToast(msg_txt);
                    }
                });

			pwrPcc.subscribeAutoZeroStatusEvent(new AntPlusBikePowerPcc.IAutoZeroStatusReceiver() {
				@Override
				public void onNewAutoZeroStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.AutoZeroStatus currentStatus) {
					// Each auto-zero status change is forwarded as an "auto_zero" message with the
					// status name.
					handleDeviceMessage("ant_power", dev_num, "auto_zero", currentStatus.toString());
				}
			});

			pwrPcc.subscribeCrankParametersEvent(new AntPlusBikePowerPcc.ICrankParametersReceiver() {
				@Override
				public void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CrankParameters parameters) {
					AntPlusBikePowerPcc.CrankLengthStatus clen = parameters.getCrankLengthStatus();
					int clint = clen.ordinal();
				}
			});

                pwrPcc.subscribeBatteryStatusEvent(new AntPlusCommonPcc.IBatteryStatusReceiver() {
					@Override
					public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier)
			        {
						// Operating time counts in units of the given resolution, so 1950 units at
						// resolution 2 give 3900 seconds. That value is then held to the same
						// 300-second gap as the heart rate report.
						long cum = cumulativeOperatingTime*cumulativeOperatingTimeResolution;
						if (cum < power_battery_sec+battery_interval_sec)
							return;
						
						power_battery_sec = cum;
						
						long seconds = cum%3600; // get seconds in hour
						long hours = cum/3600;   // get hours
						long minutes = seconds/60;// get minutes

						seconds %= 60;
						
						String s = "Status: "+batteryStatus.toString();
						// Locale.US keeps the decimal point a dot whatever the device locale, so a
						// 3.0 V reading always reads "3.0". With the 3900 example the whole text
						// ends ";Time: 1:05:00".
						s += String.format(Locale.US,";Voltage: %.1f V", batteryVoltage.floatValue());
						s += String.format(";Time: %d:%02d:%02d",hours,minutes,seconds);
						
						handleDeviceMessage("ant_power",dev_num,"battery",s);
			        }
                });

				pwrPcc.subscribeManufacturerIdentificationEvent(new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {
					@Override
					public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags,
																 int hardwareRevision, int manufacturerID, int modelNumber)
					{

					}
				});

				pwrPcc.subscribeProductInformationEvent(new AntPlusCommonPcc.IProductInformationReceiver() {
					@Override
					public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags,
														int mainSWrevision, int supplementarySWRevision, long serialNumber)
					{
					}
				});

				break;

					default:
						pwrPcc = null;
						int dev_id = deviceInfo.getAntDeviceNumber();
						handleDeviceMessage("ant_power", dev_id, "connect_failed", resultCode.toString());
						break;
		        }

			} 
		};

        
        try {
        	pwrScanController.requestDeviceAccess(deviceInfo, pwrResultReceiver, pwrDeviceStateChangeReceiver);
        }
        catch (Exception e) {
            writeLog(e.toString());
        }
		
    }
    
    /**
     * Same lookup as the heart rate version, over pwrDeviceList; no match means no request and no
     * message.
     */
    public void connectToPowerDevice(int dev_id) {
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = null;
        for (int n=0; n<pwrDeviceList.size(); n++) {
        	AsyncScanController.AsyncScanResultDeviceInfo an_pwrInfo = pwrDeviceList.get(n);
        	int ant_dev_num = an_pwrInfo.getAntDeviceNumber();
        	if (ant_dev_num == dev_id)
        		deviceInfo = an_pwrInfo;
        }
        if (deviceInfo != null)
        	connectToPowerDevice(deviceInfo);
    }
    
    /**
     * Parses the text form first; non-numeric input throws before any lookup.
     */
    public void connectToPowerDevice(String id) {
    	int dev_id = Integer.parseInt(id);
    	connectToPowerDevice(dev_id);
    }
    
	/**
	 * Same structure as the other connect methods: reset the battery threshold, skip already
	 * connected devices, then request access with a state receiver and a result receiver.
	 */
	private void connectToCadenceDevice(final AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
		cadence_battery_sec = 0;
        if (deviceInfo.isAlreadyConnected()) {
            return;
        }

		// Receives state changes and reports them
        AntPluginPcc.IDeviceStateChangeReceiver cadDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
			@Override
			public void onDeviceStateChange(DeviceState newDeviceState) {
				int dev_num = deviceInfo.getAntDeviceNumber();
				writeLog("CAD ("+dev_num+") state: "+newDeviceState);
				if (newDeviceState == DeviceState.DEAD) {
					if (cadPcc != null)
						cadPcc.releaseAccess();
					cadPcc = null;
			    }
				handleDeviceMessage("ant_cadence",dev_num,"state",newDeviceState.toString());
            }
        };

		// Handle the result, connecting to events on success or reporting failure to user.
		AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
			
			@Override
			public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
				writeLog("CAD connect: "+resultCode.toString());
				
				// SUCCESS stores cadPcc and subscribes to cadence and operating time; any other
				// code clears cadPcc and reports "connect_failed".
				switch (resultCode) {
					case SUCCESS:
						cadPcc = result;
			            String deviceDisplayName = cadPcc.getDeviceName();
				        final int dev_num = cadPcc.getAntDeviceNumber();
						writeLog("DeviceNumber: " + dev_num);
						writeLog("DeviceState: " + initialDeviceState);

						handleDeviceMessage("ant_cadence", dev_num, "connected", initialDeviceState.toString());
						
				        cadPcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
							@Override
							public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence) {
								final float cadence = calculatedCadence.floatValue();
								// The calculated cadence is forwarded as a float under the
								// captured device number.
								handleCadenceEvent(dev_num,estTimestamp,cadence);
							}
                });
				        
					// Uses the same threshold rule as the heart rate report, with the parameter
					// again shadowing the field, but this message also includes seconds.
					cadPcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver() {
						@Override
						public void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cadence_battery_sec) {
							// operating time in seconds
							if (cadence_battery_sec < Ant.this.cadence_battery_sec+battery_interval_sec)
								return;
							Ant.this.cadence_battery_sec = cadence_battery_sec;
							long seconds = cadence_battery_sec%3600; // get seconds in hour
							long hours = cadence_battery_sec/3600;   // get hours
							long minutes = seconds/60; // get minutes

							seconds %= 60;
							
							// For example, 3900 seconds gives "Time: 1:05:00".
							String s = String.format("Time: %d:%02d:%02d",hours,minutes,seconds);
							handleDeviceMessage("ant_cadence",dev_num,"battery",s);
						}
                });								
						
						break;

					default:
						cadPcc = null;
						int dev_id = deviceInfo.getAntDeviceNumber();
						handleDeviceMessage("ant_cadence", dev_id, "connect_failed", resultCode.toString());
						break;
		        }                

			} 
		};

        
        try {
        	cadScanController.requestDeviceAccess(deviceInfo, cadResultReceiver, cadDeviceStateChangeReceiver);
        }
        catch (Exception e) {
            writeLog(e.toString());
        }
		
	   
	    }
    

    public void connectToCadenceDevice(String id) {
		int dev_id = Integer.parseInt(id);
		connectToCadenceDevice(dev_id);
    }
    
    /**
     * Looks up cadDeviceList, which holds the inner result info taken from each cadence scan
     * result.
     */
    public void connectToCadenceDevice(int dev_id) {
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = null;
        for (int n=0; n<cadDeviceList.size(); n++) {
        	AsyncScanController.AsyncScanResultDeviceInfo an_cadInfo = cadDeviceList.get(n);
        	int ant_dev_num = an_cadInfo.getAntDeviceNumber();
        	if (ant_dev_num == dev_id)
        		deviceInfo = an_cadInfo;
        }
        if (deviceInfo != null)
        	connectToCadenceDevice(deviceInfo);
    	
    }
    
    public void connectToTempDevice(String id) {
		int dev_id = Integer.parseInt(id);
		connectToTempDevice(dev_id);
    }
    
    /**
     * Looks up tempDeviceList; a missing number leaves the request unsent and reports nothing.
     */
    public void connectToTempDevice(int dev_id) {
		AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = null;
        for (int n=0; n<tempDeviceList.size(); n++) {
        	AsyncScanController.AsyncScanResultDeviceInfo an_tempInfo = tempDeviceList.get(n);
        	int ant_dev_num = an_tempInfo.getAntDeviceNumber();
        	if (ant_dev_num == dev_id)
        		deviceInfo = an_tempInfo;
        }
        if (deviceInfo != null)
        	connectToTempDevice(deviceInfo);
    	
    }
    
    /**
     * Without a power connection only a toast appears and no message is sent; otherwise the
     * calibration counter is reset so the next calibration message produces a toast.
     */
    public void pwrManualCalibration() {
    	
    	if (pwrPcc == null) {
            showToast("Manual Calibration: not connected.");
            return;
    	}
    	final int dev_num = pwrPcc.getAntDeviceNumber();
    	calibration_count = 0;
    	pwrPcc.requestManualCalibration(new AntPlusCommonPcc.IRequestFinishedReceiver() {
	            @Override
	            public void onNewRequestFinished(RequestStatus requestStatus) {
					// The finished request status is reported under the device number read before
					// the request was sent.
					handleDeviceMessage("ant_power",dev_num,"calibration",requestStatus.toString());
	            }
        	});
    	
    }

    
 	/**
 	 * The on or off flag picks the event name used in both the not-connected reply and the request
 	 * result.
 	 */
 	public void pwrSetAutoZero(boolean onOff) {
		String cmd;
    	if (onOff)
    		cmd = "auto_zero_on";
    	else
    		cmd = "auto_zero_off";

    	if (pwrPcc == null) {
			// Reported with device number 0 because there is no handle to read a number from.
			handleDeviceMessage("ant_power", 0, cmd, "not connected");
            return;
    	}
    	final int dev_num = pwrPcc.getAntDeviceNumber();
    	
    	pwrPcc.requestSetAutoZero(onOff,new AntPlusCommonPcc.IRequestFinishedReceiver() {
            @Override
            public void onNewRequestFinished(RequestStatus requestStatus) {
				// cmd is assigned once on each path, so the callback can capture it as effectively
				// final.
				handleDeviceMessage("ant_power",dev_num,cmd,requestStatus.toString());
            }
    	});
    	
	}

    /**
     * Any open temperature scan is torn down first, which also disconnects the current device, so
     * at most one scan and one connection exist per kind.
     */
    public void startTempScanning() {  
    	writeLog("Start TMP Scanning: ant = "+instance);
    	String err = null;
		if (tempScanController != null) {
			disconnectTempDevice("");
			tempScanController.closeScanController();
			tempScanController = null;
		}
    	
		// Cleared so numbers from a previous scan cannot be used for connect lookups on the new
		// one.
		tempDeviceList.clear();
        // Build the result receiver which will receive the results of the asynchronous search
		AsyncScanController.IAsyncScanResultReceiver tempResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {
	            @Override
	            public void onSearchStopped(RequestAccessResult reason) {
					writeLog("TEMP Search Stop : "+reason.toString());
					handleDeviceMessage("ant_temperature",0,"stopped",reason.toString());
					// Clearing the controller makes isScanning false and lets updateStatus report
					// "stopped".
					tempScanController = null;
	            }

	            @Override
	            public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
	            	int dev_num = deviceInfo.getAntDeviceNumber();
	    			String deviceDisplayName = deviceInfo.getDeviceDisplayName();
					int n = 0;
					// Counts entries with the same device number; a device is stored and announced
					// only when the count is 0, so repeat results for one device produce one
					// "device" message per scan.
					for (AsyncScanController.AsyncScanResultDeviceInfo inf : tempDeviceList) {
						if (inf.getAntDeviceNumber() == dev_num)
							n++;
					}
					if (n <= 0) {
						writeLog("New TEMP Device: " + dev_num);
						tempDeviceList.add(deviceInfo);
						handleDeviceMessage("ant_temperature", dev_num, "device", "");
					}
					
	            }
	        };
        
        // Ensures a failed request below leaves the controller null, which is what the error
        // branch tests.
        tempScanController = null;
    	try {
			tempScanController = AntPlusEnvironmentPcc.requestAsyncScanController(ctxt, 0, tempResultReceiver);
		} catch (Exception exception) {
			err = exception.toString();
		}
    	// On failure err holds the exception text, or stays null when the request returned null
    	// without throwing. On success the message carries this object's instance number in the
    	// device-number slot.
    	if (tempScanController == null) {
    		writeLog("tempScanController: "+err);
    		handleDeviceMessage("ant_temperature",0,"error",err);
    	}
    	else
    		handleDeviceMessage("ant_temperature",instance,"scanning","");
    }   
	
	  
    /**
     * Same sequence as the temperature scan: tear down any old scan and connection, clear the
     * list, open a new scan, then report "scanning" or "error".
     */
    public void startHeartRateScanning() {  
    	writeLog("Start HR Scanning: ant = "+instance);
    	String err = null;
		if (hrScanController != null) {
			disconnectHeartRateDevice("");
			hrScanController.closeScanController();
			hrScanController = null;
		}
    	
		hrDeviceList.clear();
        // Build the result receiver which will receive the results of the asynchronous search
		AsyncScanController.IAsyncScanResultReceiver hrResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {
	            @Override
	            public void onSearchStopped(RequestAccessResult reason) {
					writeLog("HR Search Stop : "+reason.toString());
					handleDeviceMessage("ant_hrate",0,"stopped",reason.toString());
					hrScanController = null;
				}

	            @Override
	            public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
	            	int dev_num = deviceInfo.getAntDeviceNumber();
	    			String deviceDisplayName = deviceInfo.getDeviceDisplayName();
					int n = 0;
					// The same duplicate check as the temperature scan, applied to hrDeviceList.
					for (AsyncScanController.AsyncScanResultDeviceInfo inf : hrDeviceList) {
						if (inf.getAntDeviceNumber() == dev_num)
							n++;
					}
					if (n <= 0) {
						writeLog("New HR Device: " + dev_num);
						hrDeviceList.add(deviceInfo);
						handleDeviceMessage("ant_hrate", dev_num, "device", "");
					}
	            }
	        };
    	
        hrScanController = null;
    	try {
			hrScanController = (AntPlusHeartRatePcc.requestAsyncScanController(ctxt, 0, hrResultReceiver));
		} catch (Exception exception) {
			err = exception.toString();
		}
    	if (hrScanController == null) {
    		writeLog("hrScanController: "+err);
    		handleDeviceMessage("ant_hrate",0,"error",err);
    	}
    	else
    		handleDeviceMessage("ant_hrate",instance,"scanning","");

    }   
	            
    /**
     * Restarting a power scan always drops the current power connection, so a connected meter must
     * be reconnected after the restart.
     */
    public void startPowerScanning() {  
    	writeLog("Start PWR Scanning: ant = "+instance);
    	String err = null;
		if (pwrScanController != null) {
			disconnectPowerDevice("");
			pwrScanController.closeScanController();
			pwrScanController = null;
		}
    	
		pwrDeviceList.clear();
        // Build the result receiver which will receive the results of the asynchronous search
		AsyncScanController.IAsyncScanResultReceiver pwrResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {
	            @Override
	            public void onSearchStopped(RequestAccessResult reason) {
					writeLog("PWR Search Stop : "+reason.toString());
					handleDeviceMessage("ant_power",0,"stopped",reason.toString());
	    			pwrScanController = null;
	            }

	            @Override
	            public void onSearchResult(final AsyncScanController.AsyncScanResultDeviceInfo deviceInfo) {
	            	int dev_num = deviceInfo.getAntDeviceNumber();
	            	
	    			String deviceDisplayName = deviceInfo.getDeviceDisplayName();
					int n = 0;
					for (AsyncScanController.AsyncScanResultDeviceInfo inf : pwrDeviceList) {
						if (inf.getAntDeviceNumber() == dev_num)
							n++;
					}
					if (n <= 0) {
						writeLog("New PWR Device: " + dev_num);
						pwrDeviceList.add(deviceInfo);
						handleDeviceMessage("ant_power", dev_num, "device", "");
					}
					
					
	            }
	        };

        pwrScanController = null;
    	try {
			pwrScanController = AntPlusBikePowerPcc.requestAsyncScanController(ctxt, 0, pwrResultReceiver);
		} catch (Exception exception) {
			err = exception.toString();
		}
    	if (pwrScanController == null) {
    		writeLog("pwrScanController: "+err);
    		handleDeviceMessage("ant_power",0,"error",err);
    	}
    	else
    		handleDeviceMessage("ant_power",instance,"scanning","");

    }   	            



	 
    /**
     * The cadence scan uses the bike speed-and-cadence receiver type, whose results wrap the
     * ordinary device info.
     */
    public void startCadenceScanning() {  
    	writeLog("Start CAD Scanning: ant = "+instance);
    	String err = null;
		if (cadScanController != null) {
			disconnectCadenceDevice("");
			cadScanController.closeScanController();
			cadScanController = null;
		}
    	
		cadDeviceList.clear();
        // Build the result receiver which will receive the results of the asynchronous search
		AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver cadResultReceiver = new AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver() {
	            @Override
	            public void onSearchStopped(RequestAccessResult reason) {
					writeLog("CAD Search Stop: "+reason.toString());
					handleDeviceMessage("ant_cadence",0,"stopped",reason.toString());
	    			cadScanController = null;
				}

	            @Override
	            public void onSearchResult(AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo deviceInfo) {

					// The inner resultInfo is what gets stored, so the cadence list holds the same
					// type as the other lists and can be passed to requestDeviceAccess.
					int dev_num = deviceInfo.resultInfo.getAntDeviceNumber();
				String deviceDisplayName = deviceInfo.resultInfo.getDeviceDisplayName();
	            	
					int n = 0;
					for (AsyncScanController.AsyncScanResultDeviceInfo inf : cadDeviceList) {
						if (inf.getAntDeviceNumber() == dev_num)
							n++;
					}
					if (n <= 0) {
						writeLog("New CAD Device: " + dev_num);
						cadDeviceList.add(deviceInfo.resultInfo);
						handleDeviceMessage("ant_cadence", dev_num, "device", "");
					}

	            }
	        };
		cadScanController = null;
    	try {
			cadScanController = AntPlusBikeCadencePcc.requestAsyncScanController(ctxt, 0, cadResultReceiver);
		} catch (Exception exception) {
			err = exception.toString();
		}
    	if (cadScanController == null) {
    		writeLog("cadScanController: "+err);
    		handleDeviceMessage("ant_cadence",0,"error",err);
    	}
    	else
    		handleDeviceMessage("ant_cadence",instance,"scanning","");

    }     

    
    /**
     * Disconnects first, then closes and forgets the controller and clears the list, leaving no
     * temperature state behind.
     */
    public void stopTempScanning() {
    	writeLog("Stop Temp Scanning");
    	disconnectTempDevice("");
		if (tempScanController != null) {
			tempScanController.closeScanController();
		}
		tempScanController = null;
		tempDeviceList.clear();
    }

    /**
     * After this, connectToHeartRateDevice finds nothing until a new scan reports devices.
     */
    public void stopHeartRateScanning() {
    	writeLog("Stop HR Scanning");
    	disconnectHeartRateDevice("");
		if (hrScanController != null) {
			hrScanController.closeScanController();
		}
		hrScanController = null;
		hrDeviceList.clear();
	}
    
    public void stopPowerScanning() {
    	writeLog("Stop PWR Scanning");
    	disconnectPowerDevice("");
		if (pwrScanController != null) {
			pwrScanController.closeScanController();
		}
		pwrScanController = null;
		pwrDeviceList.clear();
	}
    
    public void stopCadenceScanning() {
    	writeLog("Stop CAD Scanning");
    	disconnectCadenceDevice("");
    	if (cadScanController != null) {
    		cadScanController.closeScanController();
    	}
    	cadScanController = null;
		cadDeviceList.clear();
	}
    
	/**
	 * "all" starts all four kinds in a fixed order; an unrecognised string starts nothing. Each
	 * start restarts a scan that is already running.
	 */
	public void startScanning(String device) {
    	writeLog("Start Scanning: "+device);
		if (device.equals("temp") || device.equals("all"))
			startTempScanning();
		if (device.equals("hrate") || device.equals("all"))
			startHeartRateScanning();
		if (device.equals("power") || device.equals("all"))
			startPowerScanning();
		if (device.equals("cadence") || device.equals("all"))
			startCadenceScanning();
	}

    /**
     * Mirrors startScanning with the same kind strings; an unrecognised string stops nothing.
     */
    public void stopScanning(String device) {
    	writeLog("Stop Scanning: "+device);
		if (device.equals("temp") || device.equals("all"))
			stopTempScanning();
		if (device.equals("hrate") || device.equals("all"))
			stopHeartRateScanning();
		if (device.equals("power") || device.equals("all"))
			stopPowerScanning();
		if (device.equals("cadence") || device.equals("all"))
			stopCadenceScanning();
    }
    
    /**
     * Only the four single kind names are recognised, so "all" and any other string return false.
     */
    public boolean isScanning(String device) {
		if (device.equals("temp"))
			return (tempScanController != null);
		if (device.equals("hrate"))
			return (hrScanController != null);
		if (device.equals("power"))
			return (pwrScanController != null);
		if (device.equals("cadence"))
			return (cadScanController != null);
		return false;
	}
    
    /**
     * Filled by the scan receivers and read by the connectTo*(int) lookups; each device number
     * appears at most once per scan.
     */
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> tempDeviceList;
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> hrDeviceList;
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> pwrDeviceList;
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> cadDeviceList;

    /**
     * Takes the latest total as the new zero point. Reports before any distance event use 0 - 0,
     * and a reset at 1200 turns a later total of 1500 into a reported 300.
     */
    public void resetWheelDistance() {
    	wheelDistance0 = wheelDistance;
    }
}
