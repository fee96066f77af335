/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc
{
    public ICalculatedCadenceReceiver calculatedCadenceReceiver;

    public AntPlusBikeCadencePcc(int deviceNumber, String deviceName) { super(deviceNumber, deviceName); }

    public static AsyncScanController<AntPlusBikeCadencePcc> requestAsyncScanController(Context context, int searchProximityThreshold,
                                                                                       IBikeSpdCadAsyncScanResultReceiver receiver)
    {
        return new AsyncScanController<>(AntPlusBikeCadencePcc.class, wrap(receiver));
    }

    /**
     * Only stores the receiver, and nothing in this stub ever calls it, whereas the ANT+ library
     * delivers cadence events from the connected sensor.
     */
    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver r) { calculatedCadenceReceiver = r; }

    public interface ICalculatedCadenceReceiver
    {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }
}
