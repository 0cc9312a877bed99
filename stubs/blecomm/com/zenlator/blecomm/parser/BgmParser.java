/*
 * Replacement for the maker's BLE library (com.zenlator.blecomm), which can't be had: reads the
 * meter's 13-byte history record into a new instance of the registered entity class.
 *
 * Record: index (2, big-endian); year - 2000, month, day, hour, minute, second (1 each); glucose
 * in mg/dL (2, big-endian); temperature in degrees C (1, signed); flag (1); reserved (1). Flag
 * bits: 0 hypo, 1 hyper, 2 ketone, 3 pre-meal, 4 post-meal, 5 invalid, 6 control solution.
 */
package com.zenlator.blecomm.parser;

import java.util.Locale;

public class BgmParser {

    private static Class<?> historyClass;

    public static void setHistoryClass(Class<?> cls) {
        historyClass = cls;
    }

    public static BgmHistoryEntity getHistory(byte[] payload) {
        BgmHistoryEntity entity;
        try {
            entity = (BgmHistoryEntity) historyClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        entity._setEventIndex(((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
        entity._setDatetime(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                2000 + (payload[2] & 0xFF), payload[3] & 0xFF, payload[4] & 0xFF,
                payload[5] & 0xFF, payload[6] & 0xFF, payload[7] & 0xFF));
        entity._setBgValue(((payload[8] & 0xFF) << 8) | (payload[9] & 0xFF));
        entity._setTemperature(payload[10]);
        int flag = payload[11] & 0xFF;
        entity._setFlag(flag);
        entity._setReserved(payload[12] & 0xFF);
        entity._setHypo((flag & 1) != 0);
        entity._setHyper((flag & 1 << 1) != 0);
        entity._setKetone((flag & 1 << 2) != 0);
        entity._setPreMeal((flag & 1 << 3) != 0);
        entity._setPostMeal((flag & 1 << 4) != 0);
        entity._setInvalid((flag & 1 << 5) != 0);
        entity._setControlSolution((flag & 1 << 6) != 0);
        return entity;
    }
}
