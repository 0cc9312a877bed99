/*
 * Downloads history records from a BLE device and passes each one to the caller's Callback,
 * sending one request per reply. init(Context) must run first. It wires the BLE adapter and
 * parser, and builds a BgmController whose message callback drives the whole download. getHistory
 * checks permissions and Bluetooth, stores the callback and start index, and asks for index 0.
 * Each 5377 reply then picks the next request from shared fields: the first reply fixes the latest
 * index, an optional probe picks the range to read, and later replies are delivered until the
 * target is passed. Completion and the reply timeout go through a main-thread Handler, and most
 * end paths reset the fields through init().
 */
package com.zenlator.bgmlib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zenlator.bgmlib.adapter.BgmBleAdapter;
import com.zenlator.bgmlib.constants.ErrorCode;
import com.zenlator.bgmlib.entity.BgmHistoryEntity;
import com.zenlator.bgmlib.inter.Callback;
import com.zenlator.bgmlib.utils.LocationUtils;
import com.zenlator.bgmlib.utils.LogUtils;
import com.zenlator.blecomm.controller.BgmController;
import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.parser.BgmParser;

public class BgmManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the download fields below.
     */
    private static BgmManager mInstance = new BgmManager();

    private BgmManager() {
    }

    public static BgmManager getInstance() {
        return mInstance;
    }

    /**
     * Set only by init(Context); while it is null, getHistory skips the permission and location
     * checks.
     */
    private Context mContext;
    /**
     * Built by init(Context) and used by getHistory, so init(Context) must be called before any
     * download.
     */
    private BgmController mController;

    private Callback mCallback;
    /**
     * Inclusive upper bound of the read loop. It can reach the latest index plus 500, and loop
     * requests above 500 are sent modulo 500.
     */
    private int mTargetEventIndex = 0;//循环终止下标（当前获取还多少条数据没获取完）
    /**
     * Handler codes: EVENT_COMPLETE reports success, and EVENT_MESSAGE_TIMEOUT is posted 4000 ms
     * after each paging request and removed when the next step runs.
     */
    private final static int EVENT_COMPLETE = 1;
    private final static int EVENT_MESSAGE_TIMEOUT = 2;
    /**
     * Starts as the caller's eventIndex, where 0 asks for the latest record only and -1 becomes
     * the index after the latest; it grows by one after each delivered record.
     */
    private int mGetEventIndex;//下次下标（当前获取到哪条数据）
    private boolean hasGetRecentHistory = true;//true:获取实时数据 false:获取起始下标数据较少时，进入第一条下标获取一条知道是不是空的
    private boolean hasIndexRecentLessGet = false;//起始下标比实时下标小时，段表获取数据，true：获取一条判断是否为空，后移动第一条重新获取，
    private int mSaveIndex = 0;//实时下标
    /**
     * Blocks overlapping getHistory calls; the save path also drops 5377 replies once this is
     * false.
     */
    private boolean hasGetHistoryProcess = false;//是否正在获取数据


    /**
     * Resets every per-download field, drops a pending reply timeout and stops scanning so the next
     * getHistory call starts clean; mContext and mController are kept.
     */
    private void init() {
        LogUtils.error("\u521d\u59cb\u5316");
        handler.removeMessages(EVENT_MESSAGE_TIMEOUT);
        BgmBleAdapter.getInstance().executeStopScan();
        mCallback = null;
        mTargetEventIndex = 0;
        mGetEventIndex = 0;
        hasGetRecentHistory = true;
        hasIndexRecentLessGet = false;
        mSaveIndex = 0;
        hasGetHistoryProcess = false;
    }

    /**
     * Bound to the main looper, so onComplete and the timeout failure reach the caller on the main
     * thread. With no callback set, a message is ignored and nothing is reset.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == EVENT_COMPLETE) {//获取数据完毕
                if (mCallback != null) {
                    mCallback.onComplete();
                    // init() clears mCallback, so a second queued message for the same download
                    // does nothing.
                    init();
                }
            } else if (msg.what == EVENT_MESSAGE_TIMEOUT) {//获取不到响应数据，超时
                if (mCallback != null) {
                    mCallback.onFailure(ErrorCode.ERROR_MESSAGE_TIMEOUT);
                    init();
                }
            }
        }
    };


    /**
     * Registers the adapter and the parser's history class globally, then builds a new controller
     * whose reply callback below holds the download logic; calling it again replaces the
     * controller.
     */
    public void init(Context context) {
        this.mContext = context;
        BgmBleAdapter.init(context);//初始化adapter
        BleController.setBleAdapter(BgmBleAdapter.getInstance());
        BgmParser.setHistoryClass(BgmHistoryEntity.class);
        mController = new BgmController();
        mController.setMessageCallback(new BleController.MessageCallback() {
            @Override
            public void onReceive(int operation, boolean success, byte[] data) {
                LogUtils.error("operation :" + operation + ",success :" + success);
                switch (operation) {
                    // A failure maps to ERROR_DEVICE_MISS, and the in-progress flag is cleared
                    // only when a callback is set.
                    case 1:
                        if (!success) {
                            if (mCallback != null) {
                                hasGetHistoryProcess = false;//获取完毕
                                mCallback.onFailure(ErrorCode.ERROR_DEVICE_MISS);
                                init();
                            }
                        }
                        break;
                    case 2:
                        if (!success) {
                            hasGetHistoryProcess = false;//获取完毕
                            if (mCallback != null) {
                                mCallback.onFailure(ErrorCode.ERROR_CONNECT_ERROR);
                                init();
                            }

                        }
                        break;
                    case 3:
                    case 65535:
                        // Cleared even when success is true, after which the save path below
                        // ignores further 5377 replies.
                        hasGetHistoryProcess = false;
                        if (!success) {
                            LogUtils.d("mCallback :" + mCallback);
                            if (mCallback != null) {
                                mCallback.onFailure(ErrorCode.ERROR_MESSAGE_TIMEOUT);
                            }
                            // Resets even when no callback is set, unlike operations 1 and 2.
                            init();
                        }
                        break;
                    case 5377:
                        if (success) {
                            BgmHistoryEntity historyEntity = (BgmHistoryEntity) BgmParser.getHistory(data);
                            LogUtils.debug("HistoryEntity: " + historyEntity.toString());
                            // A zero eventValue marks an empty record. On the first reply it ends
                            // the download with ERROR_HISTORY_EMPTY. After a probe past the latest
                            // index, reading restarts at 1 and runs to the latest index: with
                            // latest 30 and start 40, an empty slot 40 gives reads 1 to 30. In any
                            // other state the empty reply is dropped and no new request is sent.
                            if (historyEntity.eventValue == 0) {
                                if (hasGetRecentHistory) {
                                    LogUtils.debug("history null");
                                    if (mCallback != null)
                                        mCallback.onFailure(ErrorCode.ERROR_HISTORY_EMPTY);
                                    init();
                                } else {
                                    if (hasIndexRecentLessGet) {
                                        hasIndexRecentLessGet = false;
                                        mGetEventIndex = 1;
                                        mController.getHistory(mGetEventIndex);
                                        mTargetEventIndex = mSaveIndex;
                                        LogUtils.d("\u83b7\u53d6" + mGetEventIndex + "~" + mTargetEventIndex + "\u6570\u636e");

                                    }
                                }
                                return;
                            }
                            // With a start of 0, the first reply (the latest record) is delivered
                            // alone and the download completes.
                            if (mGetEventIndex == 0) {//只获取最新的一条数据
                                LogUtils.e("mGetEventIndex == 0 \u8fd4\u56de\u6700\u65b0");
                                if (mCallback != null) {
                                    mCallback.onReceiveHistory(historyEntity);
                                }
                                handler.sendEmptyMessage(EVENT_COMPLETE);
                                return;
                            }
                            // The first non-empty reply answers the index-0 request, and its
                            // eventIndex becomes the latest stored index.
                            if (hasGetRecentHistory) {//第一次返回的是最新一条，记录最新下标

                                hasGetRecentHistory = false;
                                mSaveIndex = historyEntity.eventIndex;
                                // Example: latest 120 with start -1 gives start 121, which takes
                                // the probe branch below.
                                if (mGetEventIndex == -1) {
                                    mGetEventIndex = mSaveIndex + 1;
                                    LogUtils.debug("\u4f20\u5165\u7684eventIndex=-1\uff0cmGetEventIndex\uff1a" + mGetEventIndex);
                                }
                                LogUtils.error("mSaveIndex :" + mSaveIndex + ", mGetIndex :" + mGetEventIndex);
                                // Example: latest 120, start 100: index 100 is requested now and
                                // the loop reads up to 120 inclusive.
                                if (mSaveIndex >= mGetEventIndex) {
                                    mController.getHistory(mGetEventIndex);
                                    mTargetEventIndex = mSaveIndex;
                                    LogUtils.d("\u83b7\u53d6" + mGetEventIndex + "~" + mTargetEventIndex + "\u6570\u636e");
                                } else if (mSaveIndex < mGetEventIndex) {
                                    // A start beyond the latest index is probed once, and that
                                    // reply chooses between reading on past 500 and restarting at
                                    // 1.
                                    hasIndexRecentLessGet = true;
                                    LogUtils.d("\u83b7\u53d6\u4e0b\u4e0b\u4e00\u6761\u770b\u4e0b\u6570\u636e\u662f\u5426\u4e3a\u7a7a \uff1a" + mGetEventIndex);
                                    mController.getHistory(mGetEventIndex);
                                }
                                return;
                            }
                            // A non-empty probe means records exist past the latest index. The
                            // probed record is not delivered: the same index is requested again
                            // and the target becomes latest + 500. Example: latest 30, start 450
                            // reads 450 to 500, then 501 to 530 sent as 1 to 30.
                            if (hasIndexRecentLessGet) {
                                mController.getHistory(mGetEventIndex);
                                mTargetEventIndex = mSaveIndex + 500;
                                LogUtils.e("\u83b7\u53d6" + mGetEventIndex + "~" + mTargetEventIndex + "\u6570\u636e");
                                hasIndexRecentLessGet = false;
                                return;
                            }

                            // Replies that arrive after the download ended, or after operation 3
                            // or 65535 cleared the flag, are ignored here.
                            if (!hasGetHistoryProcess) {
                                break;
                            }
                            LogUtils.e("\u4fdd\u5b58\u6570\u636e \uff1a" + historyEntity.eventIndex);
                            if (mCallback != null)
                                mCallback.onReceiveHistory(historyEntity);//保存一条数据处理一次
                            mGetEventIndex++;

                            if (mGetEventIndex <= mTargetEventIndex) {
                                LogUtils.d("\u84dd\u7259\u83b7\u53d6\u7b2c" + mGetEventIndex % 500 + "\u6761");
                                // Example: 501 goes out as 1 and 530 as 30, while 500 itself is
                                // sent unchanged.
                                if (mGetEventIndex > 500) {
                                    mController.getHistory(mGetEventIndex % 500);
                                } else {
                                    mController.getHistory(mGetEventIndex);
                                }
                                // Restarts the 4-second timer on each paging request; the first
                                // request and the probes arm no timer here and rely on the
                                // controller's failure reports.
                                handler.removeMessages(EVENT_MESSAGE_TIMEOUT);
                                handler.sendEmptyMessageDelayed(EVENT_MESSAGE_TIMEOUT, 4000);
                            } else {
                                // Past the target, the reply's reported eventIndex is compared
                                // with the target's slot, and any missing tail records are
                                // requested one at a time. Example: target 120 with a last reply
                                // index of 118 asks for 119, then 120, and the reply for 120
                                // completes.
                                if (historyEntity.eventIndex < mTargetEventIndex % 500) {
                                    LogUtils.d("\u8865\u9f50\u540e\u9762\u6570\u636e\uff1a" + (historyEntity.eventIndex + 1));
                                    mController.getHistory(historyEntity.eventIndex + 1);
                                    handler.removeMessages(EVENT_MESSAGE_TIMEOUT);
                                    handler.sendEmptyMessageDelayed(EVENT_MESSAGE_TIMEOUT, 4000);
                                } else {
                                    handler.removeMessages(EVENT_MESSAGE_TIMEOUT);
                                    // Completion runs through the handler, which calls onComplete
                                    // and then init().
                                    handler.sendEmptyMessage(EVENT_COMPLETE);

                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * 获取历史数据
     *
     * @param deviceSn   设备号
     * @param eventIndex 起始下标，传入0只获取最新一条
     * @param callback   回调
     */
    public void getHistory(String deviceSn, int eventIndex, Callback callback) {
        // Permission checks run only once init(Context) has stored a context. Android 12 and later
        // need BLUETOOTH_CONNECT; older versions need fine location granted and location services
        // turned on.
        if (mContext != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e("no permission ---->Manifest.permission.BLUETOOTH_CONNECT");
                    callback.onFailure(ErrorCode.ERROR_BLE_NOPEMISSION);
                    return;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e("no permission ---->Manifest.permission.BLUETOOTH_CONNECT");
                    callback.onFailure(ErrorCode.ERROR_BLE_NOPEMISSION);
                    return;
                } else {
                    if (!LocationUtils.isLocationServiceEnable(mContext)) {
                        callback.onFailure(ErrorCode.ERROR_CLOSE_LOCATION);
                        return;
                    }
                }
            }
        }

        // getDefaultAdapter returns null on devices without Bluetooth.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            callback.onFailure(ErrorCode.ERROR_BLUETOOTH_CLOSE);
            return;
        }

        // A second call during a download returns without invoking its own callback, and the
        // running download keeps the first callback.
        if (hasGetHistoryProcess) {
            LogUtils.error("\u6b63\u5728\u83b7\u53d6\u4e2d...");
            return;
        }
        hasGetHistoryProcess = true;

        mCallback = callback;

        // Only stored here; the first 5377 reply reads it.
        mGetEventIndex = eventIndex;


        mController.setName("GoChek");
        String sn = mController.getSn();
        // An empty stored serial leaves the saved MAC unchanged.
        if (!TextUtils.isEmpty(sn)) {
            if (!sn.equals(deviceSn)) {
                mController.setMac("");//设备号变了，清除mac
            }
        }
        mController.setSn(deviceSn);
        // Index 0 asks for the latest record, and its reply starts the sequence in the 5377 case.
        mController.getHistory(0);

    }

}
