/*
 * Stand-in for the blood-glucose meter, a device that is not rebuilt: it answers over
 * Robolectric's Bluetooth shadows, for tests and the example only. Powered on, it advertises
 * (flags, name "GoChek", service UUID 0xF001, manufacturer data with its serial number), takes each
 * GATT connection to its address (service FFE0, characteristic FFE1 with its 0x2902 descriptor)
 * and answers each history request written to FFE1 with the reply frame as an FFE1 notification.
 * Like the Bluetooth stack, it takes one descriptor write at a time: a write made while another
 * waits for its answer is lost.
 * It keeps 500 slots, 1..500; after 500 it writes slot 1 again.
 */
package com.zenlator.meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MeterStandIn {

    public static final int SLOTS = 500;
    private static final int OPERATION_HISTORY = 0x1501;
    private static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805F9B34FB");

    /** Trial switch: every connection fails with status 133. */
    public boolean refuseConnections;
    /** Trial switch: requests get no reply. */
    public boolean silent;
    /** Trial switch: replies come this many milliseconds late. */
    public long replyDelay;
    /** Trial switch: FFE1 has a read-only user description before its 0x2902 descriptor. */
    public boolean userDescription;
    /** The index of each history request received, in order. */
    public final List<Integer> requests = new ArrayList<>();
    /** The number of GATT connections taken. */
    public int connections;

    private final String sn;
    private final String address;
    private final byte[][] slots = new byte[SLOTS + 1][];
    private int newest;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean descriptorWritePending;

    public MeterStandIn(String sn, String address) {
        this.sn = sn;
        this.address = address;
    }

    public String getSn() {
        return sn;
    }

    /** Writes the next slot after the newest; the record written last is the newest. */
    public void addRecord(LocalDateTime time, int glucose, int temperature, int flag) {
        newest = newest % SLOTS + 1;
        slots[newest] = new byte[]{
                (byte) (newest >> 8), (byte) newest,
                (byte) (time.getYear() - 2000), (byte) time.getMonthValue(), (byte) time.getDayOfMonth(),
                (byte) time.getHour(), (byte) time.getMinute(), (byte) time.getSecond(),
                (byte) (glucose >> 8), (byte) glucose, (byte) temperature, (byte) flag, 0};
    }

    /** Adds the advertisement to the LE scanner's results and takes connections to the address. */
    public void powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] name = "GoChek".getBytes(StandardCharsets.UTF_8);
        byte[] serial = sn.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[]{2, 0x01, 0x06});
        ad.write(name.length + 1);
        ad.write(0x09);
        ad.writeBytes(name);
        ad.writeBytes(new byte[]{3, 0x03, 0x01, (byte) 0xF0});
        ad.write(serial.length + 3);
        ad.write(0xFF);
        ad.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xFF});
        ad.writeBytes(serial);
        ScanRecord record = ScanRecord.parseFromBytes(ad.toByteArray());
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -60, System.nanoTime()));
    }

    /** Ends the link from the meter's side, with the status that the app's callback gets. */
    public void endLink(int status) {
        app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(BluetoothGatt gatt) {
        connections++;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        this.gatt = gatt;
        this.app = app;
        descriptorWritePending = false;
        if (refuseConnections) {
            main.post(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (userDescription) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        }
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        // Sees the app's writes on their way to its callback.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (descriptorWritePending) {
                    return;
                }
                descriptorWritePending = true;
                int answer = CLIENT_CONFIG.equals(descriptor.getUuid()) ? status : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                main.post(() -> {
                    descriptorWritePending = false;
                    app.onDescriptorWrite(g, descriptor, answer);
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                answer(g, c, app);
            }
        });
        main.post(() -> shadowGatt.notifyConnection(address));
    }

    /** Posts the reply to a history request as a notification on the characteristic. */
    private void answer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattCallback app) {
        byte[] request = characteristic.getValue();
        if (request == null || request.length != 6
                || ((request[0] & 0xFF) << 8 | (request[1] & 0xFF)) != OPERATION_HISTORY) {
            return;
        }
        int index = (request[3] & 0xFF) << 8 | (request[4] & 0xFF);
        requests.add(index);
        if (silent) {
            return;
        }
        int slot = index == 0 ? newest : index;
        byte[] payload = slot >= 1 && slot <= SLOTS && slots[slot] != null ? slots[slot]
                // An empty slot: glucose 0.
                : new byte[]{(byte) (index >> 8), (byte) index, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) (OPERATION_HISTORY >> 8);
        frame[1] = (byte) OPERATION_HISTORY;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        main.postDelayed(() -> {
            characteristic.setValue(frame);
            app.onCharacteristicChanged(gatt, characteristic);
        }, replyDelay);
    }
}
