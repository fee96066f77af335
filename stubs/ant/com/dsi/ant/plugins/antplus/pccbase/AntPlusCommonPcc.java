/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntPlusCommonPcc extends AntPluginPcc
{
    public IBatteryStatusReceiver batteryStatusReceiver;
    public IManufacturerIdentificationReceiver manufacturerIdentificationReceiver;
    public IProductInformationReceiver productInformationReceiver;

    protected AntPlusCommonPcc(int deviceNumber, String deviceName) { super(deviceNumber, deviceName); }

    /**
     * These methods only store the receiver, so battery, manufacturer and product events arrive
     * only when a test calls the public field, while the library forwards them from the sensor.
     */
    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver r) { batteryStatusReceiver = r; }
    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver r) { manufacturerIdentificationReceiver = r; }
    public void subscribeProductInformationEvent(IProductInformationReceiver r) { productInformationReceiver = r; }

    public interface IBatteryStatusReceiver
    {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime, BigDecimal batteryVoltage,
                                BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver
    {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver
    {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision, int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IRequestFinishedReceiver
    {
        void onNewRequestFinished(RequestStatus requestStatus);
    }
}
