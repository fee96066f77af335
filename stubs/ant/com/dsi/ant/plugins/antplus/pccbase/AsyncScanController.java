/* Stand-in for the ANT+ plugin library, which no registry here serves: only what share1/ant uses. */
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A scan for the added devices of one kind: each is reported once, on the main thread.
 */
public class AsyncScanController<T extends AntPluginPcc>
{
    final Class<T> kind;
    final IAsyncScanResultReceiver receiver;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean open = true;

    /**
     * The stub lists only the devices added before construction and reports each once through the
     * main looper, while the library keeps searching the radio and can report sensors found later.
     */
    public AsyncScanController(Class<T> kind, IAsyncScanResultReceiver receiver)
    {
        this.kind = kind;
        this.receiver = receiver;
        List<AntPluginPcc> found = new ArrayList<>();
        synchronized (AntPluginPcc.devices)
        {
            for (AntPluginPcc d : AntPluginPcc.devices)
                if (kind.isInstance(d))
                    found.add(d);
        }
        for (final AntPluginPcc d : found)
            handler.post(new Runnable() {
                public void run() { if (open) receiver.onSearchResult(new AsyncScanResultDeviceInfo(d)); }
            });
    }

    public void closeScanController()
    {
        if (open)
        {
            open = false;
            receiver.onSearchStopped(RequestAccessResult.USER_CANCELLED);
        }
    }

    public void requestDeviceAccess(AsyncScanResultDeviceInfo info, AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
                                    AntPluginPcc.IDeviceStateChangeReceiver stateReceiver)
    {
        // Access is granted at once, with no radio connection or user prompt, unlike the library,
        // which connects to the sensor and reports the result asynchronously.
        T device = kind.cast(info.device);
        if (device.connected)
        {
            resultReceiver.onResultReceived(null, RequestAccessResult.DEVICE_ALREADY_IN_USE, device.state);
            return;
        }
        device.connected = true;
        device.state = DeviceState.TRACKING;
        device.stateReceiver = stateReceiver;
        resultReceiver.onResultReceived(device, RequestAccessResult.SUCCESS, device.state);
    }

    public static class AsyncScanResultDeviceInfo
    {
        final AntPluginPcc device;

        AsyncScanResultDeviceInfo(AntPluginPcc device) { this.device = device; }

        public int getAntDeviceNumber() { return device.deviceNumber; }
        public String getDeviceDisplayName() { return device.deviceName; }
        public boolean isAlreadyConnected() { return device.connected; }
    }

    public interface IAsyncScanResultReceiver
    {
        void onSearchStopped(RequestAccessResult reason);
        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);
    }
}
