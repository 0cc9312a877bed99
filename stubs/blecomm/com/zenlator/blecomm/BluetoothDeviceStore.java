/*
 * Replacement for the maker's BLE library (com.zenlator.blecomm), which can't be had: only the
 * return type of BgmBleAdapter.getDeviceStore.
 */
package com.zenlator.blecomm;

public class BluetoothDeviceStore {
}
