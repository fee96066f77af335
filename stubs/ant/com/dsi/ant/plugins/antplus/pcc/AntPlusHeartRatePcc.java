/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc
{
    public IHeartRateDataReceiver heartRateDataReceiver;
    public ICalculatedRrIntervalReceiver calculatedRrIntervalReceiver;

    public AntPlusHeartRatePcc(int deviceNumber, String deviceName) { super(deviceNumber, deviceName); }

    /**
     * The stub ignores context and searchProximityThreshold and lists only devices added with
     * AntPluginPcc.addDevice, whereas the library searches the radio; heart rate data arrives only
     * when a test calls the stored receivers.
     */
    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context, int searchProximityThreshold,
                                                                                      AsyncScanController.IAsyncScanResultReceiver receiver)
    {
        return new AsyncScanController<>(AntPlusHeartRatePcc.class, receiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver r) { heartRateDataReceiver = r; }
    public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver r) { calculatedRrIntervalReceiver = r; }

    public enum DataState { LIVE_DATA, INITIAL_VALUE, ZERO_DETECTED, UNRECOGNIZED }
    public enum RrFlag { DATA_SOURCE_PAGE_4, DATA_SOURCE_CACHED, DATA_SOURCE_AVERAGED, HEART_RATE_ZERO_DETECTED, UNRECOGNIZED }

    public interface IHeartRateDataReceiver
    {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount,
                                BigDecimal heartBeatEventTime, DataState dataState);
    }

    public interface ICalculatedRrIntervalReceiver
    {
        void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedRrInterval, RrFlag rrFlag);
    }
}
