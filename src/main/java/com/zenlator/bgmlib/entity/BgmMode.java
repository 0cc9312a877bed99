/*
 * Has only a constructor taking a device serial and start index, and keeps no state.
 */
package com.zenlator.bgmlib.entity;

public class BgmMode {

    public BgmMode(String deviceSn, int eventIndex) {
    }
}
