/*
 * Keeps the Bluetooth devices passed in, keyed by address, so a later sighting of the same address
 * replaces the earlier entry.
 */
package com.zenlator.bgmlib.adapter;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Devices seen while scanning, by address.
 */
public class BluetoothLeDeviceStore {

    private final Map<String, BluetoothDevice> deviceMap = new HashMap<>();

    public void addDevice(BluetoothDevice device) {
        deviceMap.put(device.getAddress(), device);
    }

    public Map<String, BluetoothDevice> getDeviceMap() {
        // Hands out the map itself rather than a copy, so callers' changes reach the store.
        return deviceMap;
    }
}
