/*
 * Replacement for the maker's BLE library (com.zenlator.blecomm), which can't be had: a small
 * working base class written from this library's calls. The subclass runs the link; this class
 * keeps the single instance and the discover timeout, and hands every link event to the
 * controller that sent the last request.
 */
package com.zenlator.blecomm;

import com.zenlator.blecomm.controller.BleController;

public abstract class BleAdapter {

    protected static BleAdapter instance;

    private int discoverTimeoutSeconds;

    private BleController controller;

    public static BleAdapter getInstance() {
        return instance;
    }

    public void setDiscoverTimeoutSeconds(int seconds) {
        discoverTimeoutSeconds = seconds;
    }

    public int getDiscoverTimeoutSeconds() {
        return discoverTimeoutSeconds;
    }

    /**
     * The controller that gets this adapter's events from now on.
     */
    public void setController(BleController controller) {
        this.controller = controller;
    }

    public abstract void setDiscoverCallback();

    public abstract void executeStartScan();

    public abstract void executeStopScan();

    public abstract boolean isReadyToConnect(String mac);

    public abstract void executeConnect(String mac);

    public abstract void startBtScan(Boolean isPeriodic);

    public abstract void stopBtScan(Boolean isPeriodic);

    public abstract void executeWriteCharacteristic(int characteristicId, byte[] data);

    public abstract void executeReadCharacteristic(int characteristicId);

    public abstract void executeWrite(byte[] data);

    protected void onScanRespond(String address, int rssi, byte[] scanRecord) {
        if (controller != null) {
            controller.onAdvertise(address, scanRecord);
        }
    }

    protected void onAdvertise(String address, int rssi, byte[] scanRecord) {
        if (controller != null) {
            controller.onAdvertise(address, scanRecord);
        }
    }

    protected void onReceiveData(byte[] data) {
        if (controller != null) {
            controller.onReceiveData(data);
        }
    }

    protected void onConnectSuccess() {
        if (controller != null) {
            controller.onConnectSuccess();
        }
    }

    protected void onConnectFailure() {
        if (controller != null) {
            controller.onConnectFailure();
        }
    }

    protected void onDisconnected() {
        if (controller != null) {
            controller.onDisconnected();
        }
    }
}
