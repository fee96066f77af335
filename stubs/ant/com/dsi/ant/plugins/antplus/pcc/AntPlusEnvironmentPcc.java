/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusEnvironmentPcc extends AntPlusCommonPcc
{
    public ITemperatureDataReceiver temperatureDataReceiver;

    public AntPlusEnvironmentPcc(int deviceNumber, String deviceName) { super(deviceNumber, deviceName); }

    /**
     * The stub ignores context and searchProximityThreshold and only lists added devices, whereas
     * the library searches the radio.
     */
    public static AsyncScanController<AntPlusEnvironmentPcc> requestAsyncScanController(Context context, int searchProximityThreshold,
                                                                                       AsyncScanController.IAsyncScanResultReceiver receiver)
    {
        return new AsyncScanController<>(AntPlusEnvironmentPcc.class, receiver);
    }

    public void subscribeTemperatureDataEvent(ITemperatureDataReceiver r) { temperatureDataReceiver = r; }

    public interface ITemperatureDataReceiver
    {
        void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal currentTemperature, long eventCount,
                                  BigDecimal lowLast24Hours, BigDecimal highLast24Hours);
    }
}
