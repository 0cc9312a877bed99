/*
 * Runs BgmManager.getHistory against MeterStandIn meters under Robolectric and checks what reaches
 * the Callback: the records and their order, the failure codes and the number of completions. Each
 * test builds a meter that advertises and takes connections, calls getHistory, then steps the main
 * looper in 100 ms slices until the Download collector sees a failure or a completion. Replies,
 * timeouts and reconnect gaps all run on that looper, so the idle durations decide which events
 * have happened by each assertion.
 */
package com.zenlator.bgmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;

import com.zenlator.bgmlib.adapter.BgmBleAdapter;
import com.zenlator.bgmlib.constants.ErrorCode;
import com.zenlator.bgmlib.entity.BgmHistoryEntity;
import com.zenlator.bgmlib.inter.Callback;
import com.zenlator.meter.MeterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Each test gives its meter its own serial number and address: BgmManager and BgmBleAdapter are
 * singletons that live across tests.
 */
@RunWith(RobolectricTestRunner.class)
public class BgmManagerTest {

    /**
     * Record i is stamped T0 plus i minutes, so the third record (i = 2) reads 05:08:07.
     */
    private static final LocalDateTime T0 = LocalDateTime.of(2026, 3, 4, 5, 6, 7);

    private Application app;

    /** Collects one download's callbacks. */
    static class Download implements Callback {
        final List<BgmHistoryEntity> records = new ArrayList<>();
        /**
         * Stays null unless onFailure ran, so assertNull proves the download did not fail.
         */
        Integer failure;
        /**
         * A count rather than a flag, so a second onComplete would show up as 2.
         */
        int completes;

        @Override
        public void onFailure(int type) {
            failure = type;
        }

        @Override
        public void onReceiveHistory(BgmHistoryEntity entity) {
            records.add(entity);
        }

        @Override
        public void onComplete() {
            completes++;
        }

        List<Integer> indices() {
            return records.stream().map(r -> r.eventIndex).collect(Collectors.toList());
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Every test starts with the permission granted and Bluetooth on. Tests that need them off
        // change this after setUp.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BgmManager.getInstance().init(app);
    }

    private static MeterStandIn meter(String sn, String address, int records) {
        MeterStandIn meter = new MeterStandIn(sn, address);
        for (int i = 0; i < records; i++) {
            // Record i lands in slot i + 1 until the 500-slot log wraps. Glucose is 100 + i % 400,
            // so slot 3 holds 102.
            meter.addRecord(T0.plusMinutes(i), 100 + i % 400, 25, 0);
        }
        meter.powerOn();
        return meter;
    }

    /** Runs the main looper until the download ends, then past the idle disconnect. */
    private static Download download(String sn, int index) {
        Download download = runUntilEnd(sn, index, new Download());
        // The extra 5 s of idle time runs after the callback has ended. The reconnect-gap check in
        // aSecondDownloadReconnectsWithoutANewScan counts on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return download;
    }

    private static Download runUntilEnd(String sn, int index, Download download) {
        BgmManager.getInstance().getHistory(sn, index, download);
        // 600 slices of 100 ms bound each download at 60 s of looper time. The loop stops at the
        // first failure or completion.
        for (int i = 0; i < 600 && download.failure == null && download.completes == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return download;
    }

    private static List<Integer> range(int from, int to) {
        // Both ends are included: range(2, 6) is 2, 3, 4, 5, 6.
        return IntStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
    }

    @Test
    public void indexZeroGivesTheNewestRecordOnly() {
        MeterStandIn meter = meter("SN0001", "00:11:22:33:44:01", 3);

        Download download = download(meter.getSn(), 0);

        assertNull(download.failure);
        assertEquals(1, download.completes);
        assertEquals(1, download.records.size());
        BgmHistoryEntity newest = download.records.get(0);
        // With 3 records the newest slot is 3. It holds i = 2: glucose 102, time T0 + 2 min.
        assertEquals(3, newest.eventIndex);
        assertEquals(102, newest.eventValue);
        assertEquals("2026-03-04 05:08:07", newest.dateTime);
    }

    @Test
    public void indexKGivesKToNewestInOrder() {
        MeterStandIn meter = meter("SN0002", "00:11:22:33:44:02", 6);

        Download download = download(meter.getSn(), 2);

        assertNull(download.failure);
        assertEquals(1, download.completes);
        // Index 2 with 6 records gives slots 2 through 6, oldest first, then one completion.
        assertEquals(range(2, 6), download.indices());
    }

    @Test
    public void startBeyondTheNewestProbesForAWrappedLog() {
        MeterStandIn unwrapped = meter("SN0003", "00:11:22:33:44:03", 5);
        // A start of 8 is past the newest slot (5) of a log that never wrapped, so the download
        // starts from slot 1.
        assertEquals(range(1, 5), download(unwrapped.getSn(), 8).indices());

        MeterStandIn wrapped = meter("SN0004", "00:11:22:33:44:04", 620);
        // 620 records fill slots 1..500, then records 501..620 overwrite slots 1..120, leaving
        // slot 120 as the newest. A start of 300 therefore runs 300..500 and then 1..120.
        Download download = download(wrapped.getSn(), 300);
        List<Integer> expected = range(300, 500);
        expected.addAll(range(1, 120));
        assertEquals(1, download.completes);
        assertEquals(expected, download.indices());
        // The first request asks for the newest (0); every other index stays within 1..500.
        assertEquals(Integer.valueOf(0), wrapped.requests.get(0));
        // No request goes outside the meter's slots: the wrap is found by probing within 1..500.
        assertTrue(wrapped.requests.stream().skip(1).allMatch(i -> i >= 1 && i <= MeterStandIn.SLOTS));

        // -1 starts just after the newest: the oldest record of a wrapped log.
        expected = range(121, 500);
        // Slot 121 is the oldest surviving record, so the order is 121..500 and then 1..120.
        expected.addAll(range(1, 120));
        assertEquals(expected, download(wrapped.getSn(), -1).indices());
    }

    @Test
    public void aSecondDownloadReconnectsWithoutANewScan() {
        MeterStandIn meter = meter("SN0005", "00:11:22:33:44:05", 4);

        assertEquals(range(3, 4), download(meter.getSn(), 3).indices());
        // Adds slot 5, so the second download from index 4 must return 4 and 5.
        meter.addRecord(T0, 150, 25, 0);
        long start = SystemClock.uptimeMillis();
        assertEquals(range(4, 5), runUntilEnd(meter.getSn(), 4, new Download()).indices());
        // The link ended within 10 s, so the reconnect waited out the rest of that gap.
        assertTrue(SystemClock.uptimeMillis() - start >= 5000);

        // Two GATT connections, one per download: the link was dropped between them and taken
        // again.
        assertEquals(2, meter.connections);
        // Counts log lines under the bgmlib tag with exactly this message. The test expects one
        // across both downloads.
        long scans = ShadowLog.getLogsForTag("bgmlib").stream()
                .filter(log -> log.msg.equals("\u5f00\u59cb\u626b\u63cf")).count();
        assertEquals(1, scans);
    }

    @Test
    public void missingPermissionOrBluetoothFailsAtOnce() {
        MeterStandIn meter = meter("SN0006", "00:11:22:33:44:06", 2);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(Integer.valueOf(ErrorCode.ERROR_BLUETOOTH_CLOSE), download(meter.getSn(), 0).failure);

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Bluetooth is still off here, so the assertion requires the permission failure to be
        // reported rather than the Bluetooth one.
        assertEquals(Integer.valueOf(ErrorCode.ERROR_BLE_NOPEMISSION), download(meter.getSn(), 0).failure);
        // Neither failure let a request reach the meter.
        assertTrue(meter.requests.isEmpty());
    }

    @Test
    public void linkFailuresReachTheCallback() {
        MeterStandIn refusing = meter("SN0008", "00:11:22:33:44:08", 2);
        refusing.refuseConnections = true;
        // No meter advertises this serial number.
        assertEquals(Integer.valueOf(ErrorCode.ERROR_DEVICE_MISS), download("SN0007", 0).failure);
        // The refusing meter advertises another serial number, so the search for SN0007 never
        // connects to it.
        assertEquals(0, refusing.connections);

        assertEquals(Integer.valueOf(ErrorCode.ERROR_CONNECT_ERROR), download(refusing.getSn(), 0).failure);
        // The refusing meter counted three connections before ERROR_CONNECT_ERROR reached the
        // callback.
        assertEquals(3, refusing.connections);

        MeterStandIn silent = meter("SN0009", "00:11:22:33:44:09", 2);
        silent.silent = true;
        // The silent meter records the request but never replies, so the reply timeout ends the
        // download.
        assertEquals(Integer.valueOf(ErrorCode.ERROR_MESSAGE_TIMEOUT), download(silent.getSn(), 0).failure);

        // The empty reply comes after the timeout ended the download, and is dropped.
        MeterStandIn late = meter("SN0013", "00:11:22:33:44:13", 0);
        // 3200 ms is past BleController's 3000 ms reply timeout. The reply that arrives later, for
        // an empty log, must not turn into ERROR_HISTORY_EMPTY.
        late.replyDelay = 3200;
        assertEquals(Integer.valueOf(ErrorCode.ERROR_MESSAGE_TIMEOUT), download(late.getSn(), 0).failure);
    }

    @Test
    public void aDownloadRightAfterALinkDropRuns() {
        MeterStandIn meter = meter("SN0014", "00:11:22:33:44:14", 5);
        Download dropped = new Download() {
            @Override
            public void onReceiveHistory(BgmHistoryEntity entity) {
                super.onReceiveHistory(entity);
                // Ends the link after the first record arrives, while the next request is still
                // waiting for its reply.
                meter.endLink(8); // supervision timeout
            }
        };

        // The request in flight gets no reply.
        assertEquals(Integer.valueOf(ErrorCode.ERROR_MESSAGE_TIMEOUT), runUntilEnd(meter.getSn(), 1, dropped).failure);
        // The reconnect waits 10 s, well past the dropped download's reply timeout.
        Download next = runUntilEnd(meter.getSn(), 1, new Download());

        // The download after the drop runs in full from index 1, with no failure left over from
        // the dropped one.
        assertNull(next.failure);
        assertEquals(range(1, 5), next.indices());
    }

    @Test
    public void notificationsAreEnabledThroughTheConfigurationDescriptor() {
        MeterStandIn meter = meter("SN0015", "00:11:22:33:44:15", 1);
        // A read-only 0x2901 descriptor now comes before 0x2902. The meter answers writes to it
        // with GATT_WRITE_NOT_PERMITTED.
        meter.userDescription = true;

        Download download = download(meter.getSn(), 0);

        assertNull(download.failure);
        assertEquals(1, download.records.size());
    }

    @Test
    public void anEmptyLogFailsWithSeven() {
        MeterStandIn meter = meter("SN0010", "00:11:22:33:44:10", 0);

        Download download = download(meter.getSn(), 0);

        // A request for index 0 on an empty log gets a zero-filled record, and that reply is
        // reported as ERROR_HISTORY_EMPTY.
        assertEquals(Integer.valueOf(ErrorCode.ERROR_HISTORY_EMPTY), download.failure);
        assertTrue(download.records.isEmpty());
    }

    @Test
    public void aSecondCallDuringADownloadIsDropped() {
        MeterStandIn meter = meter("SN0011", "00:11:22:33:44:11", 5);
        Download second = new Download();

        Download first = new Download();
        BgmManager.getInstance().getHistory(meter.getSn(), 1, first);
        // The second call comes before the looper runs. It must get no callback at all: no
        // records, no failure, no completion.
        BgmManager.getInstance().getHistory(meter.getSn(), 3, second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertEquals(range(1, 5), first.indices());
        assertEquals(1, first.completes);
        assertTrue(second.records.isEmpty());
        assertNull(second.failure);
        assertEquals(0, second.completes);
    }

    @Test
    public void flagBitsReachTheEntity() {
        MeterStandIn meter = new MeterStandIn("SN0012", "00:11:22:33:44:12");
        for (int bit = 0; bit < 7; bit++) {
            // Record k has only bit k set, for k from 0 to 6, in slot k + 1.
            meter.addRecord(T0, 90, 25, 1 << bit);
        }
        meter.powerOn();

        List<BgmHistoryEntity> records = download(meter.getSn(), 1).records;

        assertEquals(7, records.size());
        for (int bit = 0; bit < 7; bit++) {
            BgmHistoryEntity r = records.get(bit);
            boolean[] flags = {r.hypo, r.hyper, r.ketone, r.preMeal, r.postMeal, r.invalid, r.controlSolution};
            for (int b = 0; b < 7; b++) {
                assertEquals("bit " + bit + " field " + b, b == bit, flags[b]);
            }
            // The raw flag byte is kept as well as the decoded booleans.
            assertEquals(1 << bit, r.flag);
        }
    }

    @Test
    public void binaryToHexStringWritesEachByteAndAComma() {
        // Each byte becomes two uppercase hex digits followed by a comma. Null gives the empty
        // string.
        assertEquals("1A,05,FF,", BgmBleAdapter.binaryToHexString(new byte[]{0x1A, 0x05, (byte) 0xFF}));
        assertEquals("", BgmBleAdapter.binaryToHexString(null));
    }
}
