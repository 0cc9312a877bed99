/*
 * Downloads the history of a MeterStandIn holding five records and prints each callback, as a
 * runnable example of the library's calls. The test first does the host's setup (permission,
 * Bluetooth on, meter powered on), then calls init and getHistory with an index and serial number
 * taken from system properties. It steps the main looper until a callback sets done.
 */
package com.zenlator.bgmlib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zenlator.bgmlib.entity.BgmHistoryEntity;
import com.zenlator.bgmlib.inter.Callback;
import com.zenlator.meter.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * The library's example: downloads a stand-in meter's history under Robolectric and prints it.
 * Run by the README's example command; -Dindex (default 0) and -Dsn (default the meter's own).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryExample {

    /**
     * Set by onFailure or onComplete. It ends the looper loop early.
     */
    private boolean done;

    @Test
    public void downloadHistory() {
        // The host's part: the user grants the permission, Bluetooth is on, the meter is on.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeterStandIn meter = new MeterStandIn("GC2026001", "C0:FF:EE:00:00:01");
        // Each pair is {glucose, flag}, for example {260, 1 << 1 | 1 << 4} sets the hyper and
        // post-meal bits.
        int[][] records = {{98, 1 << 3}, {142, 1 << 4}, {62, 1}, {260, 1 << 1 | 1 << 4}, {110, 1 << 3}};
        for (int i = 0; i < records.length; i++) {
            // Readings are taken 5 hours apart from 07:30 at 24 °C. They fill slots 1 to 5, so
            // slot 5 is the newest.
            meter.addRecord(LocalDateTime.of(2026, 12, 1, 7, 30).plusHours(5L * i), records[i][0], 24, records[i][1]);
        }
        meter.powerOn();

        // The app's part.
        int index = Integer.getInteger("index", 0);
        // Any other serial number is advertised by no meter, so the download is expected to end in
        // onFailure.
        String sn = System.getProperty("sn", meter.getSn());
        System.out.println("getHistory(" + sn + ", " + index + ")");
        BgmManager.getInstance().init(app);
        BgmManager.getInstance().getHistory(sn, index, new Callback() {
            @Override
            public void onFailure(int type) {
                System.out.println("onFailure " + type);
                done = true;
            }

            @Override
            public void onReceiveHistory(BgmHistoryEntity entity) {
                System.out.println(entity);
            }

            @Override
            public void onComplete() {
                System.out.println("onComplete");
                done = true;
            }
        });
        // Gives the download at most 60 s of looper time, in 100 ms slices.
        for (int i = 0; i < 600 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
