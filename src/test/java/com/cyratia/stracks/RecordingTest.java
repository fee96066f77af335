package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyratia.gpx.TrkReader;
import com.cyratia.service.DataService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** A ride recorded: START, GPS fixes through the recording service, the track written. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordingTest {
    ServiceController<DataService> service;

    // Hands the commands that the activity sent to the recording service, as Android does.
    void deliver(Application app) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!DataService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(DataService.class, i).create();
            service.get().onStartCommand(i, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test public void a_ride_is_recorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the elevation data of the area, as a download leaves it: a flat 400 m
        File srtm3 = new File(app.getFilesDir(), "srtm3");
        srtm3.mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(srtm3, "N47E008.hgt.zip")))) {
            z.putNextEntry(new ZipEntry("N47E008.hgt"));
            DataOutputStream out = new DataOutputStream(z);
            for (int i = 0; i < 1201 * 1201; i++) out.writeShort(400);
            out.flush();
        }
        sTracksActivity a = Start.launch();
        deliver(app);
        a.findViewById(R.id.button_3).performClick(); // START
        deliver(app);
        assertTrue(a.running);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int k = 0; k < 12; k++) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(47.25 + k * 0.0005);
            loc.setLongitude(8.5);
            loc.setAltitude(400);
            loc.setAccuracy(4);
            loc.setSpeed(5);
            loc.setTime(System.currentTimeMillis());
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(loc);
            deliver(app);
        }
        assertTrue(a.num_points > 5);
        assertTrue("" + a.total_dist, a.total_dist > 400 && a.total_dist < 700);

        TrkReader r = new TrkReader(a.trk_writer.get_file());
        r.read();
        assertEquals(a.num_points, r.getNumberOfPoints());
    }
}
