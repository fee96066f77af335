/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc
{
    public ICumulativeOperatingTimeReceiver cumulativeOperatingTimeReceiver;
    public IManufacturerAndSerialReceiver manufacturerAndSerialReceiver;
    public IVersionAndModelReceiver versionAndModelReceiver;

    protected AntPlusLegacyCommonPcc(int deviceNumber, String deviceName) { super(deviceNumber, deviceName); }

    /**
     * These methods only store the receiver; the events arrive only when a test calls the public
     * field, not from a sensor as in the library.
     */
    public void subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver r) { cumulativeOperatingTimeReceiver = r; }
    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver r) { manufacturerAndSerialReceiver = r; }
    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver r) { versionAndModelReceiver = r; }

    public interface ICumulativeOperatingTimeReceiver
    {
        void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
    }

    public interface IManufacturerAndSerialReceiver
    {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver
    {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber);
    }
}
