/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc
{
    protected AntPlusBikeSpdCadCommonPcc(int deviceNumber, String deviceName) { super(deviceNumber, deviceName); }

    public static class BikeSpdCadAsyncScanResultDeviceInfo
    {
        public final AsyncScanController.AsyncScanResultDeviceInfo resultInfo;

        BikeSpdCadAsyncScanResultDeviceInfo(AsyncScanController.AsyncScanResultDeviceInfo resultInfo) { this.resultInfo = resultInfo; }
    }

    public interface IBikeSpdCadAsyncScanResultReceiver
    {
        void onSearchStopped(RequestAccessResult reason);
        void onSearchResult(BikeSpdCadAsyncScanResultDeviceInfo deviceFound);
    }

    // Hands the results of a plain scan on in the speed and cadence form.
    protected static AsyncScanController.IAsyncScanResultReceiver wrap(final IBikeSpdCadAsyncScanResultReceiver r)
    {
        return new AsyncScanController.IAsyncScanResultReceiver() {
            public void onSearchStopped(RequestAccessResult reason) { r.onSearchStopped(reason); }
            public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo info) { r.onSearchResult(new BikeSpdCadAsyncScanResultDeviceInfo(info)); }
        };
    }
}
