/*
 * Replacement for the maker's BLE library (com.zenlator.blecomm), which can't be had: a small
 * working controller written from this library's calls. It finds the meter (by name and serial
 * number in its advertisement), connects through the adapter, writes request frames and reports
 * each reply frame, or the failure, through the message callback on the main looper.
 *
 * Frame: operation (2 bytes, big-endian), payload length (1 byte), payload, checksum (1 byte: the
 * sum of all bytes before it, & 0xFF).
 */
package com.zenlator.blecomm.controller;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenlator.blecomm.BleAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BleController {

    public interface MessageCallback {
        void onReceive(int operation, boolean success, byte[] data);
    }

    /** Operation codes of the failure reports. */
    private static final int OPERATION_DEVICE_NOT_FOUND = 1;
    private static final int OPERATION_CONNECT_FAILURE = 2;
    private static final int OPERATION_NO_REPLY = 3;
    private static final int OPERATION_BAD_FRAME = 65535;

    private static final long REPLY_TIMEOUT_MS = 3000;
    private static final int AD_COMPLETE_LOCAL_NAME = 0x09;
    private static final int AD_MANUFACTURER_DATA = 0xFF;

    private static BleAdapter bleAdapter;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MessageCallback messageCallback;
    private String name;
    private String sn;
    private String mac = "";
    private boolean scanning;
    private boolean connected;
    /** The frame that waits for the link. */
    private byte[] pending;

    private final Runnable discoverTimeout = () -> {
        scanning = false;
        bleAdapter.executeStopScan();
        report(OPERATION_DEVICE_NOT_FOUND, false, null);
    };

    private final Runnable replyTimeout = () -> report(OPERATION_NO_REPLY, false, null);

    public static void setBleAdapter(BleAdapter adapter) {
        bleAdapter = adapter;
    }

    public void setMessageCallback(MessageCallback callback) {
        messageCallback = callback;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSn() {
        return sn;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Writes the frame when connected; else connects to the kept mac, or scans for the meter
     * first.
     */
    protected void send(int operation, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) (operation >> 8);
        frame[1] = (byte) operation;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = checksum(frame);
        bleAdapter.setController(this);
        pending = frame;
        if (connected) {
            writePending();
        } else if (!TextUtils.isEmpty(mac) && bleAdapter.isReadyToConnect(mac)) {
            bleAdapter.executeConnect(mac);
        } else {
            scanning = true;
            handler.removeCallbacks(discoverTimeout);
            handler.postDelayed(discoverTimeout, bleAdapter.getDiscoverTimeoutSeconds() * 1000L);
            bleAdapter.executeStartScan();
        }
    }

    private void writePending() {
        bleAdapter.executeWrite(pending);
        pending = null;
        handler.removeCallbacks(replyTimeout);
        handler.postDelayed(replyTimeout, REPLY_TIMEOUT_MS);
    }

    public void onAdvertise(String address, byte[] scanRecord) {
        if (!scanning || !isMeter(scanRecord)) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(discoverTimeout);
        bleAdapter.executeStopScan();
        mac = address;
        bleAdapter.executeConnect(mac);
    }

    /**
     * True when the advertisement's complete local name is the name and its manufacturer data,
     * after the 2-byte company id, is the serial number.
     */
    private boolean isMeter(byte[] record) {
        String advertisedName = null;
        String advertisedSn = null;
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int end = Math.min(record.length, i + 1 + (record[i] & 0xFF));
            int type = record[i + 1] & 0xFF;
            if (type == AD_COMPLETE_LOCAL_NAME) {
                advertisedName = new String(record, i + 2, end - i - 2, StandardCharsets.UTF_8);
            } else if (type == AD_MANUFACTURER_DATA && end - i - 4 >= 0) {
                advertisedSn = new String(record, i + 4, end - i - 4, StandardCharsets.UTF_8);
            }
        }
        return TextUtils.equals(name, advertisedName) && TextUtils.equals(sn, advertisedSn);
    }

    public void onConnectSuccess() {
        connected = true;
        if (pending != null) {
            writePending();
        }
    }

    public void onConnectFailure() {
        connected = false;
        report(OPERATION_CONNECT_FAILURE, false, null);
    }

    public void onDisconnected() {
        connected = false;
    }

    public void onReceiveData(byte[] data) {
        handler.removeCallbacks(replyTimeout);
        if (data.length < 4 || data.length != (data[2] & 0xFF) + 4
                || data[data.length - 1] != checksum(data)) {
            report(OPERATION_BAD_FRAME, false, data);
            return;
        }
        int operation = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        report(operation, true, Arrays.copyOfRange(data, 3, data.length - 1));
    }

    /** The sum of all bytes but the last, & 0xFF. */
    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }

    private void report(int operation, boolean success, byte[] data) {
        if (!success) {
            pending = null;
        }
        if (messageCallback != null) {
            messageCallback.onReceive(operation, success, data);
        }
    }
}
