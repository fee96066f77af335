/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;

import java.util.ArrayList;
import java.util.List;

/**
 * A sensor. A test or the start makes one, adds it with addDevice so that a scan of its kind finds
 * it, and delivers data through the receivers that the app subscribed (the public fields).
 */
public abstract class AntPluginPcc
{
    static final List<AntPluginPcc> devices = new ArrayList<>();

    int deviceNumber;
    String deviceName;
    DeviceState state = DeviceState.SEARCHING;
    boolean connected;
    public IDeviceStateChangeReceiver stateReceiver;

    protected AntPluginPcc(int deviceNumber, String deviceName)
    {
        this.deviceNumber = deviceNumber;
        this.deviceName = deviceName;
    }

    public static void addDevice(AntPluginPcc device)
    {
        synchronized (devices) { devices.add(device); }
    }

    public static void removeAllDevices()
    {
        synchronized (devices) { devices.clear(); }
    }

    public int getAntDeviceNumber() { return deviceNumber; }
    public String getDeviceName() { return deviceName; }
    public DeviceState getCurrentDeviceState() { return state; }

    public void releaseAccess()
    {
        connected = false;
        state = DeviceState.CLOSED;
    }

    // The device changes its state, as a sensor that goes out of range does.
    public void setDeviceState(DeviceState newState)
    {
        state = newState;
        if (stateReceiver != null)
            stateReceiver.onDeviceStateChange(newState);
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc>
    {
        void onResultReceived(T result, com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver
    {
        void onDeviceStateChange(DeviceState newDeviceState);
    }
}
