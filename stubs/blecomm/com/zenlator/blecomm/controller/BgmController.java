/*
 * Replacement for the maker's BLE library (com.zenlator.blecomm), which can't be had: the meter's
 * requests, written from this library's calls.
 */
package com.zenlator.blecomm.controller;

public class BgmController extends BleController {

    private static final int OPERATION_HISTORY = 0x1501;

    /**
     * Asks for the record at index (2 bytes, big-endian); 0 asks for the newest.
     */
    public void getHistory(int index) {
        send(OPERATION_HISTORY, new byte[]{(byte) (index >> 8), (byte) index});
    }
}
