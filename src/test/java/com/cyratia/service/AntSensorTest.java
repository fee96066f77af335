/*
 * Puts the ANT+ plugin package names into Robolectric's package manager, stores belt number 4711
 * as the last connection in preferences and registers a heart rate device with that number. It
 * then creates DataService and idles the main looper so that the service's posted work connects
 * the belt. A reading pushed through the belt's receiver must then show up in the service's
 * fields.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recording service with the ANT+ plugins installed finds a heart rate belt and takes its beats. */
@RunWith(RobolectricTestRunner.class)
public class AntSensorTest {
    /**
     * Device registration is static, so it is cleared after each test to keep tests apart.
     */
    @After public void clear() { AntPluginPcc.removeAllDevices(); }

    /**
     * A PackageInfo holding only the name is enough for lookups by package name to find it.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test public void heart_rate_belt_connects_and_delivers() {
        Application app = RuntimeEnvironment.getApplication();
        install("com.dsi.ant.plugins.antplus");
        install("com.dsi.ant.service.socket");
        install("com.dsi.ant.server");
        // the belt that was connected last time
        app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit().putString("ant_hrate_connect_name", "4711").commit();
        AntPlusHeartRatePcc belt = new AntPlusHeartRatePcc(4711, "HRM");
        AntPluginPcc.addDevice(belt);

        DataService service = Robolectric.buildService(DataService.class).create().get();
        // Runs posted and delayed main-looper tasks for up to 2 s. No beat has arrived yet, so the
        // rate is still 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, service.current_hrate);
        belt.heartRateDataReceiver.onNewHeartRateData(1000, EnumSet.noneOf(EventFlag.class), 132, 5, new BigDecimal("4.2"),
                AntPlusHeartRatePcc.DataState.LIVE_DATA);
        // The assertion follows the callback directly with no idling, so the service takes the
        // rate of 132 on the calling thread.
        assertEquals(132, service.current_hrate);
        assertEquals("4711", service.ant_hrate_connect_name);
    }
}
