/*
 * Integer failure codes that BgmManager passes to Callback.onFailure. Code 3 covers both the reply
 * timer and controller operations 3 and 65535.
 */
package com.zenlator.bgmlib.constants;

/**
 * 错误编码
 */
public class ErrorCode {

    public static final int ERROR_DEVICE_MISS = 1;//设备号不对
    public static final int ERROR_CONNECT_ERROR = 2;//连接失败
    public static final int ERROR_MESSAGE_TIMEOUT = 3;//通信超时
    public static final int ERROR_BLUETOOTH_CLOSE = 4;//蓝牙未打开
    public static final int ERROR_BLE_NOPEMISSION = 5;//缺少权限
    public static final int ERROR_CLOSE_LOCATION = 6;//位置服务未打开
    public static final int ERROR_HISTORY_EMPTY = 7;//历史数据为空
}
