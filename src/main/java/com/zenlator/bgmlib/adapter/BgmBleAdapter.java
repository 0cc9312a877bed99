/*
 * Runs one Bluetooth LE link to a meter on Android. It scans with a service-UUID filter, connects
 * over GATT, turns on notifications for one characteristic, writes outgoing frames to it and
 * passes incoming notifications to the BleAdapter base class. Public execute* calls and Bluetooth
 * stack callbacks never drive the connection directly. They post message codes to workHandler,
 * which runs on the main looper, so every step is serialized there. The normal order is
 * executeConnect, CONNECT_GATT, connected state, DISCOVER_SERVICES, FOUND_SERVER, descriptor
 * write, then CONNECT_SUCCESS. A 35 s timeout message covers the whole chain. Static reflection
 * helpers reach hidden adapter and GATT methods to refresh the device cache and release scan
 * clients.
 */
package com.zenlator.bgmlib.adapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.zenlator.bgmlib.utils.LogUtils;
import com.zenlator.blecomm.BleAdapter;
import com.zenlator.blecomm.BluetoothDeviceStore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A single instance is created through init and stored in the base class's instance field. Every
 * step after that depends on workHandler, which initialize sets.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class BgmBleAdapter extends BleAdapter {

    /**
     * FOUND_SERVER looks this service up after discovery. Without it the connect chain stops and
     * only the timeout reports failure.
     */
    private static final UUID UUID_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");

    /**
     * The same characteristic is both the write target in sendData and the source of notifications
     * handled in onCharacteristicChanged.
     */
    private static final UUID UUID_CHARACTERISTIC = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    /**
     * FOUND_SERVER fetches this from the same service. It stays null when the device does not
     * expose it.
     */
    private static final UUID UUID_FORCE_DELETE = UUID.fromString("0000F101-0000-1000-8000-00805F9B34FB");

    /**
     * The client characteristic configuration descriptor, the one that turns notifications on.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Built in initialize. Any execute* call before initialize has no handler to post to.
     */
    Handler workHandler;

    String mMacAdress = "";

    private String TAG = "BLE";

    /**
     * Counts reconnect attempts after status 133. It resets to 0 on any callback with status 0,
     * and when the retries give up.
     */
    int retryNum = 0;

    BluetoothGattCharacteristic mWriteGattCharacteristic;

    BluetoothGattCharacteristic mForceDeleteCharacteristic;

    // 连接蓝牙设备
    private BluetoothDevice mBluetoothDevice;

    // Gatt连接
    private BluetoothGatt mBluetoothGatt;

    // 上次断开连接的时间（秒）
    long lastDisConnectTime;

    // 停止扫描
    private final static int LINK_TIME_OUT = 1000;

    // 开始扫描设备
    private final static int START_SCAN = 1001;

    // 关闭扫描设备
    private final static int STOP_SCAN = 1002;

    // 连接GATT
    private final static int CONNECT_GATT = 1003;

    // 发现服务
    private final static int DISCOVER_SERVICES = 1004;

    // 开始断开连接
    private final static int DISCONNECT_GATT = 1005;

    // 关闭连接
    private final static int CLOSE_GATT = 1006;

    // 发送数据
    private final static int SEND_DATA = 1007;

    // 收到数据
    private final static int RECEIVER_DATA = 2000;

    // 蓝牙断开连接
    private final static int BLE_DISCONNECT = 1014;

    // 已断开连接
    private final static int CONNECT_DISCONTEECTED = 1008;

    // 连接失败
    private final static int CONNECT_Failure = 1009;

    // 连接成功
    private final static int CONNECT_SUCCESS = 1010;

    // 发现服务
    private final static int FOUND_SERVER = 1012;

    /**
     * Posted only after status 257. The handler then disables the Bluetooth adapter.
     */
    private final static int BLE_RESTART = 1013;

    /**
     * Armed when CONNECT_GATT starts. It is removed by success, failure, disconnect or by itself,
     * so it fires only when the chain stalls.
     */
    private final static int BLE_CONNNECT_OUTTIME = 1100;

    /**
     * 35 000 ms from CONNECT_GATT until the timeout reports onConnectFailure.
     */
    private final static long BLE_CONNNECT_TIME =  35_000;  //超时断开
    /**
     * Maps MAC strings to devices seen while scanning. executeConnect can only connect to a device
     * that was scanned first.
     */
    private BluetoothLeDeviceStore bluetoothLeDeviceStore = new BluetoothLeDeviceStore();

    /**
     * Minimum gap between the last disconnect and a new connect. executeConnect compares it with
     * elapsed seconds.
     */
    long MAX_DUCTION_CONNECT = 10;

    /**
     * Delay passed to sendEmptyMessageDelayed between CLOSE_GATT and CONNECT_DISCONTEECTED, so the
     * close runs before the disconnect is reported.
     */
    long MAX_DUCTION_CLOSE = 10;

    /**
     * Only CONNECTING matters: it makes CONNECT_GATT drop duplicates, and a non-zero status in it is
     * a connect failure rather than a disconnect. Every outcome (success, failure, disconnect,
     * timeout, retry) sets it back to EDIT.
     */
    enum BleConnectStatus {
        EDIT,   //未连接
        CONNECTING  //连接中
    }

    BleConnectStatus mConnectStatus = BleConnectStatus.EDIT;

    /**
     * Creates and initializes the adapter only once. Later calls with a different context are
     * ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new BgmBleAdapter().initialize(context);  
        } 
    }

    /**
     * Protected so outside code goes through init, which also builds the handler.
     */
    protected BgmBleAdapter() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    // 扫描时间
    int STOP_SCAN_TIME = 2000;

    @Override
    public void setDiscoverCallback() {
    }


    /**
     * Stores the device for a later connect, then reports it to the base class with rssi shifted
     * by 130. For example, -70 becomes 60.
     */
    public void scanCallback(BluetoothDevice device, byte[] scanRecord, int rssi) {
        bluetoothLeDeviceStore.addDevice(device);
        String address = device.getAddress();
        LogUtils.v("发现设备" + address);
        onScanRespond(address, rssi + 130, scanRecord);
        onAdvertise(address,rssi + 130, scanRecord);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public BgmBleAdapter initialize(Context context) {
        LogUtils.d("BleAdapter init");
        // Passes 25 seconds to the base class discovery timeout before the handler exists.
        super.setDiscoverTimeoutSeconds(25);
        // 在主线程处理蓝牙消息
        workHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("MissingPermission")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Removes any further pending timeout messages and turns this one into a scan
                    // stop.
                    case LINK_TIME_OUT:
                        removeMessages(LINK_TIME_OUT);
                        sendEmptyMessage(STOP_SCAN);
                        break;
                    // START_SCAN and STOP_SCAN each schedule the other after STOP_SCAN_TIME. Once
                    // either is posted, scanning alternates 2 s on and 2 s off until those
                    // messages are removed.
                    case START_SCAN:    //开始扫描蓝牙设备
                        startScan();
                        workHandler.sendEmptyMessageDelayed(STOP_SCAN, STOP_SCAN_TIME);
                        break;
                    case STOP_SCAN:     //停止扫描蓝牙设备
                        stopScan();
                        workHandler.sendEmptyMessageDelayed(START_SCAN, STOP_SCAN_TIME);
                        break;
                    case CONNECT_GATT:  //连接GATT

                        // Returning here drops a second CONNECT_GATT while an attempt is in
                        // flight. Retries therefore reset the status to EDIT before posting.
                        if (mConnectStatus == BleConnectStatus.CONNECTING) {
                            LogUtils.d("正在连接中");
                            return;
                        }

                        // 添加 连接超时处理逻辑
                        workHandler.removeMessages(BLE_CONNNECT_OUTTIME);
                        // The timeout is re-armed before connectGatt, so each attempt gets a fresh
                        // 35 s window.
                        workHandler.sendEmptyMessageDelayed(BLE_CONNNECT_OUTTIME, BLE_CONNNECT_TIME);
                        mConnectStatus = BleConnectStatus.CONNECTING;

                        LogUtils.d("蓝牙开始连接.." + (mBluetoothGatt == null));
                        // TRANSPORT_LE selects LE transport. mBluetoothDevice is whatever
                        // executeConnect looked up, so isReadyToConnect should be true for the MAC
                        // first.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, bluetoothGattCallback,BluetoothDevice.TRANSPORT_LE);
                        } else {
                            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
                        }
                        break;
                    case DISCOVER_SERVICES: //发现服务

                        // Reached from the connected state. discoverServices reports back through
                        // onServicesDiscovered.
                        if (mBluetoothGatt != null) {
                            // 扫描服务
                            mBluetoothGatt.discoverServices();
                        }

                        break;
                    case DISCONNECT_GATT:   //断开连接

                        LogUtils.d("执行断开连接");

                        // The status resets at once. With a live GATT, the disconnect finishes
                        // through onConnectionStateChange with newState 0. With no GATT,
                        // onDisconnected fires right away.
                        mConnectStatus = BleConnectStatus.EDIT;
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.disconnect();
                        } else {
                            workHandler.removeMessages(BLE_CONNNECT_OUTTIME);
                            onDisconnected();// 断开回调
                        }
                        break;
                    case CLOSE_GATT:    //关闭连接

                        // The cache is refreshed before close because refresh needs the still-open
                        // GATT object. Nulling the field afterwards makes sendData and
                        // onCharacteristicChanged ignore late traffic.
                        if (mBluetoothGatt != null) {
                            LogUtils.d("GATT CLOSE");
                            refreshDeviceCache();
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        break;
                    case SEND_DATA: //发送数据
                        // The array put into msg.obj by executeWrite.
                        byte[] data = (byte[]) msg.obj;
                        sendData(data);
                        break;

                    case RECEIVER_DATA: // 读数据
                        // 处理读取到的数据
                        onReceiveBLEData((byte[]) msg.obj);
                        break;

                    case CONNECT_DISCONTEECTED: // 断开连接

                        // Runs after CLOSE_GATT on a disconnect, or right after it for
                        // status 257.
                        mConnectStatus = BleConnectStatus.EDIT;
                        workHandler.removeMessages(BLE_CONNNECT_OUTTIME);
                        // 蓝牙断开连接
                        onDisconnected();

                        break;

                    case CONNECT_Failure: // 连接失败

                        mConnectStatus = BleConnectStatus.EDIT;
                        workHandler.removeMessages(BLE_CONNNECT_OUTTIME);
                        onConnectFailure();
                        break;

                    case CONNECT_SUCCESS: // 连接成功

                        // Success also returns the status to EDIT, because the connect attempt is
                        // over and a later CONNECT_GATT must not be dropped.
                        mConnectStatus = BleConnectStatus.EDIT;
                        workHandler.removeMessages(BLE_CONNNECT_OUTTIME);
                        onConnectSuccess();

                        break;

                    case FOUND_SERVER: // 发现服务

                        // Any exception here ends the step with no callback. The still-armed
                        // timeout then reports failure after 35 s.
                        try {
                            // msg.obj holds the int status boxed in onServicesDiscovered. A
                            // failure status of 133 closes the GATT and reports failure 2000 ms
                            // later. Other failures only log.
                            int status = (int) msg.obj;

                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                LogUtils.e("发现服务失败"+ " onServicesDiscovered-->status:" + status + "操作失败");
                                if(status == 133){
                                    workHandler.sendEmptyMessage(CLOSE_GATT);
                                    workHandler.sendEmptyMessageDelayed(CONNECT_Failure,2000);
                                }
                                break;
                            }
                            LogUtils.d("onServicesDiscovered-->status:" + status + "操作成功");

                            // 获得Gatt服务
                            BluetoothGattService gattService = mBluetoothGatt.getService(UUID_SERVICE);
                            // Returning without a message leaves the connection open. The pending
                            // BLE_CONNNECT_OUTTIME later calls onConnectFailure.
                            if (gattService == null) {
                                return;
                            }

                            // 读写蓝牙数据 Character
                            mWriteGattCharacteristic = gattService.getCharacteristic(UUID_CHARACTERISTIC);

                            // This lookup may return null without stopping the chain. Only the
                            // write characteristic is required below.
                            mForceDeleteCharacteristic = gattService.getCharacteristic(UUID_FORCE_DELETE);

                            // With no write characteristic, neither sending nor notifications can
                            // work. The timeout eventually reports failure.
                            if (mWriteGattCharacteristic == null) {
                                return;
                            }

                            // 开启通知
                            boolean notificationSet = mBluetoothGatt.setCharacteristicNotification(mWriteGattCharacteristic, true);

                            // If local notification setup fails, no descriptor is written,
                            // CONNECT_SUCCESS never arrives and the timeout decides.
                            if (notificationSet) {
                                // Without a descriptor the device cannot be told to notify, so the
                                // link is torn down instead of waiting for the timeout.
                                if(mWriteGattCharacteristic.getDescriptors() == null || mWriteGattCharacteristic.getDescriptors().size() == 0){
                                    LogUtils.d("onDescriptorWrite-->描述符为空，直接断开连接!!!");
                                    workHandler.sendEmptyMessage(DISCONNECT_GATT);
                                    return;
                                }
                                LogUtils.d("onDescriptorWrite--> size" + mWriteGattCharacteristic.getDescriptors().size());
                                // Writes ENABLE_NOTIFICATION_VALUE to the configuration descriptor
                                // when the characteristic has the NOTIFY property. Its successful
                                // write posts CONNECT_SUCCESS.
                                for (BluetoothGattDescriptor dp : mWriteGattCharacteristic.getDescriptors()) {
                                    if (dp != null && UUID_CLIENT_CONFIG.equals(dp.getUuid())) {
                                        if ((mWriteGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                            dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            mBluetoothGatt.writeDescriptor(dp);
                                            LogUtils.d("写入描述符");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        break;
                    // Disables the adapter, which drops every link it holds.
                    case BLE_RESTART:
                        // 重启蓝牙
                        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                        if (bluetoothAdapter != null) {
                            LogUtils.debug("蓝牙重启");
                            bluetoothAdapter.disable();
                        }
                        break;

                    // Posted 3 s after each write by sendData, so an idle link is closed.
                    case BLE_DISCONNECT:
                        LogUtils.debug("主动断开连接");
                        executeDisconnect();
                        break;

                    // Reached only if nothing removed the message within BLE_CONNNECT_TIME. The
                    // GATT object is left as it is; only the status and the callback change.
                    case BLE_CONNNECT_OUTTIME: // 连接超时

                        LogUtils.error("连接超时 断开连接");
                        workHandler.removeMessages(BLE_CONNNECT_OUTTIME);
                        mConnectStatus = BleConnectStatus.EDIT;
                        onConnectFailure();
                        break;
                }
            }
        };

        return this;
    }

    /**
     * Hands notification bytes to the base class on the handler thread, in arrival order.
     */
    private synchronized void onReceiveBLEData(byte[] value){
        onReceiveData(value);
    }
    
    @SuppressLint("MissingPermission")
    private synchronized void sendData(byte[] data) {
        // Both checks return silently, so a write made before FOUND_SERVER, or after CLOSE_GATT,
        // is lost without any callback.
        if (mWriteGattCharacteristic == null) {
            Log.d(TAG, "mWriteGattCharacteristic为空，发送数据失败");
            return;
        }

        if (mBluetoothGatt == null) {
            Log.d(TAG, "mBluetoothGatt为空，发送数据包失败");
            return;
        }
        mWriteGattCharacteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(mWriteGattCharacteristic);
        // Each write pushes the idle disconnect 3 s further out. For example, writes at 0 s and 2
        // s give BLE_DISCONNECT at 5 s, then DISCONNECT_GATT 400 ms later.
        workHandler.removeMessages(BLE_DISCONNECT);
        workHandler.sendEmptyMessageDelayed(BLE_DISCONNECT, 3000);
    }

    /**
     * Blocks the calling thread for time milliseconds. An interrupt is logged and ends the wait
     * early.
     */
    private void sleep(long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG,"延迟异常");
        }
    }

    /**
     * Starts a single scan directly, without the periodic START_SCAN/STOP_SCAN cycle.
     */
    @Override
    public void executeStartScan() {
        startScan();
    }

    /**
     * Set by startScan and cleared by stopScan. It lets startScan stop an active scan before
     * starting again.
     */
    private boolean isBLEScaning;

    @SuppressLint("MissingPermission")
    private void startScan() {
        LogUtils.debug("开始扫描");
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null) {
            return;
        }

        // Stopping first means the same scanCallback is never registered twice with the scanner.
        if (isBLEScaning) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        isBLEScaning = true;

        //配置扫描参数并执行扫描，且支持回调函数处理扫描结果
        bluetoothAdapter.getBluetoothLeScanner()
                .startScan(buildScanFilters(),
                        buildScanSettings(),
                        scanCallback);
    }


    /**
     * Filters and settings are built lazily on the first scan and reused afterwards.
     */
    private ScanSettings scanSetting;
    private List<ScanFilter> scanFilterList;
    private ScanFilter.Builder scanFilterBuilder;
    /**
     * 创建扫描过滤器
     * @return
     */
    public List<ScanFilter> buildScanFilters() {
        // Built once, so the filter cannot change without a new instance.
        if (scanFilterList == null) {
            scanFilterList = new ArrayList<>();
            scanFilterBuilder = new ScanFilter.Builder();
            // Apply filter condition(s) to the BLE scanner
            ParcelUuid serviceMask = ParcelUuid.fromString("0000F000-0000-1000-8000-00805F9B34FB");
            ParcelUuid serviceUuid = ParcelUuid.fromString("0000F001-0000-1000-8000-00805F9B34FB");
            // A masked service-UUID filter: a device passes only if an advertised service UUID
            // matches serviceUuid on every bit set in serviceMask.
            scanFilterBuilder.setServiceUuid(serviceUuid,serviceMask);

            scanFilterList.add(scanFilterBuilder.build());
        }
        return scanFilterList;
    }

    /**
     * 创建扫描模式
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public ScanSettings buildScanSettings() {
        if (scanSetting == null) {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            // Set scan mode for Bluetooth LE scan.
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // Low latency with aggressive matching reports even weak or rarely seen advertisements
            // as soon as possible.
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            // Report results immediately when offloaded batching is supported.
            if (BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported())
                builder.setReportDelay(0);
            // Set callback type for Bluetooth LE scan.
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            // The settings are cached, so the offload-batching check runs only on the first build.
            scanSetting = builder.build();
        }
        return scanSetting;
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        LogUtils.debug("关闭扫描");

        // The flag is cleared before the scanner lookup, so it reads false even if no scanner is
        // available.
        isBLEScaning = false;
        BluetoothLeScanner bluetoothLeScanner = getBluetoothAdapter().getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    /**
     * Same reporting as the public scanCallback method, except that the rssi from ScanResult is
     * passed on unchanged.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            byte[] scanRecord = result.getScanRecord().getBytes();
            // Storing the device is what lets isReadyToConnect and executeConnect find it later by
            // address.
            bluetoothLeDeviceStore.addDevice(result.getDevice());
            String address = result.getDevice().getAddress();
            LogUtils.d("发现设备" + result.getDevice().getAddress());
            onScanRespond(address, result.getRssi(), scanRecord);
            onAdvertise(address,result.getRssi(), scanRecord);
        }
    };

    /**
     * Stops any scan started with scanCallback, whether it came from executeStartScan or
     * START_SCAN.
     */
    @Override
    public void executeStopScan() {
        stopScan();
    }

    public BluetoothDeviceStore getDeviceStore() {
        return null;
    }

    /**
     * True only if a scan has reported a device whose getAddress string equals mac exactly.
     */
    @Override
    public boolean isReadyToConnect(String mac) {
        BluetoothDevice device = bluetoothLeDeviceStore.getDeviceMap().get(mac);
        LogUtils.d("BLE isReadyToConnect :"+ (device != null));

        return device != null;
    }
    
    @Override
    public void executeConnect(String mac) {
        LogUtils.d("BLE executeConnect : " + mac);
        mMacAdress = mac;
        mBluetoothDevice = bluetoothLeDeviceStore.getDeviceMap().get(mac);
        // Seconds since the epoch, so the time is comparable with lastDisConnectTime.
        long nowTime = new Date().getTime()/1000;

        long duction = nowTime - lastDisConnectTime;
        // With lastDisConnectTime still 0, duction is huge and the connect posts at once. After a
        // disconnect 4 s ago, duction = 4, and CONNECT_GATT is posted with delay 10 - 4 = 6 s.
        if (duction >= MAX_DUCTION_CONNECT) {
            workHandler.sendEmptyMessage(CONNECT_GATT);
        } else {
            LogUtils.debug("蓝牙延长发送消息");
            workHandler.sendEmptyMessageDelayed(CONNECT_GATT, (MAX_DUCTION_CONNECT - duction) * 1000);
        }
    }

    /**
     * Does nothing; periodic scanning in this class comes from START_SCAN/STOP_SCAN messages.
     */
    @Override
    public void startBtScan(Boolean isPeriodic) {

    }

    @Override
    public void stopBtScan(Boolean isPeriodic) {

    }

    /**
     * Returns without any callback when no GATT exists. Otherwise DISCONNECT_GATT runs after 400
     * ms, and a queued BLE_DISCONNECT is not removed.
     */
    public void executeDisconnect() {
        LogUtils.debug("BLE executeDisconnect");
        if (mBluetoothGatt == null) {
            LogUtils.debug("BLE executeDisconnect  mBluetoothGatt NULL");
            return;
        }
        workHandler.sendEmptyMessageDelayed(DISCONNECT_GATT, 400);
    }

    @Override
    public void executeWriteCharacteristic(int characteristicId, byte[] data) {

    }

    @Override
    public void executeReadCharacteristic(int characteristicId) {

    }

    /**
     * Queued rather than written directly, so writes reach sendData in order on the handler
     * thread.
     */
    @Override
    public void executeWrite(byte[] data) {
        Message message = new Message();
        message.what = SEND_DATA;
        message.obj = data;

        long nowTime = new Date().getTime();
        workHandler.sendMessage(message);
        // The time in milliseconds at which the write was queued, not when it completed.
        mLastTime = nowTime;
    }

    /**
     * Runs outside workHandler. Each outcome is turned into a message, so all state changes happen
     * on the handler thread.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyUpdate");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyRead");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.d("BluetoothGattCallback：" + "onConnectionStateChange-->" + "status：" + status + "；" + " newState：" + newState);
            // newState为2表示已连接，为0表示已断开
            if(status == BluetoothGatt.GATT_SUCCESS){
                switch (newState) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // 低功耗蓝牙连接状态断开
                        if(status == BluetoothGatt.GATT_SUCCESS) {
                            LogUtils.BLE_ERROR( "断开连接成功...");
                            lastDisConnectTime = new Date().getTime()/1000;
                            // CLOSE_GATT runs at once. CONNECT_DISCONTEECTED follows after
                            // MAX_DUCTION_CLOSE, so onDisconnected sees the GATT already released.
                            workHandler.sendEmptyMessage(CLOSE_GATT);
                            workHandler.sendEmptyMessageDelayed(CONNECT_DISCONTEECTED, MAX_DUCTION_CLOSE);
                        }
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        // 低功耗蓝牙已连接
                        LogUtils.BLE_ERROR( "BluetoothGattCallback：" + "onConnectionStateChange-->" + "status：" + status + "操作成功；" + " newState：" + newState + " 已连接状态，可进行发现服务");
                        // Service discovery is posted rather than started here, so it runs on the
                        // handler after any earlier messages.
                        workHandler.sendEmptyMessage(DISCOVER_SERVICES);
                        break;
                }
                retryNum = 0;
                return;
            }

            // 当GATT服务器返回连接超过,释放GATT
            if(status == BluetoothGatt.GATT_FAILURE){
                LogUtils.BLE_ERROR("蓝牙超过连接次数了,需要重启");
                // All three messages post at once and run in order: close, disconnect callback,
                // then the adapter is disabled.
                workHandler.sendEmptyMessage(CLOSE_GATT);
                workHandler.sendEmptyMessage(CONNECT_DISCONTEECTED);
                workHandler.sendEmptyMessage(BLE_RESTART);
                return;
            }
            
            // status为133时关闭Gatt并重试连接
            if(status == 133){
                // With needRetry true there are at most two retries. The first 133 makes retryNum
                // 1, the second makes it 2, and the third reports failure and resets the count.
                // Setting needRetry false fails on the first 133.
                if(retryNum < 2 && needRetry){
                    workHandler.sendEmptyMessage(CLOSE_GATT);
                    gattError133("onConnectionStateChange");
                }else{
                    LogUtils.e("连接失败。。。");
                    retryNum = 0;
                    workHandler.sendEmptyMessage(CLOSE_GATT);
                    workHandler.sendEmptyMessage(CONNECT_Failure);
                }
                return;
            }

            // Any other non-zero status closes the GATT without retrying. While connecting it is a
            // connect failure; an established link that drops is a disconnect.
            if(status != BluetoothGatt.GATT_SUCCESS){
                workHandler.sendEmptyMessage(CLOSE_GATT);
                if (mConnectStatus == BleConnectStatus.CONNECTING) {
                    workHandler.sendEmptyMessage(CONNECT_Failure);
                } else {
                    lastDisConnectTime = new Date().getTime()/1000;
                    workHandler.sendEmptyMessageDelayed(CONNECT_DISCONTEECTED, MAX_DUCTION_CLOSE);
                }
            }


        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) { // 当发现GATT Server服务时
            super.onServicesDiscovered(gatt, status);
            // status = BluetoothGatt.GATT_SUCCESS 表示发现成功
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message message = Message.obtain();
                message.what = FOUND_SERVER;
                message.obj = status;
                workHandler.sendMessage(message);
            } else {
                workHandler.sendEmptyMessage(CONNECT_Failure);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // lastWriteTime starts at 0, so the first logged interval is the full epoch time in
            // milliseconds. After that it is the gap between successful writes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                long nowTime = new Date().getTime();
                LogUtils.BLE_ERROR("蓝牙发送数据成功：" + binaryToHexString(characteristic.getValue()) + ", 时间间隔" + (nowTime - lastWriteTime));
                lastWriteTime = nowTime;
            } else {
                Log.e(TAG, "onCharacteristicWrite:发送数据失败");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { // 接收到notification回应的执行逻辑
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications that arrive after CLOSE_GATT nulled the field are logged and dropped.
            if(mBluetoothGatt == null){
                LogUtils.BLE_ERROR("蓝牙收到数据包-->mBluetoothGatt为null 不处理数据" + binaryToHexString(characteristic.getValue()));
                return;
            }
            LogUtils.debug("蓝牙收到数据包-->" + binaryToHexString(characteristic.getValue()));
            Message message = Message.obtain();
            message.what = RECEIVER_DATA;
            // The byte array from getValue travels as msg.obj and reaches onReceiveBLEData.
            message.obj = characteristic.getValue();
            workHandler.sendMessage(message);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        byte[] foreUnpairCommand = {0x66, 0x6f, 0x72, 0x63, 0x65, 0x20, 0x75, 0x6e,
                0x70, 0x61, 0x69, 0x72, 0x20, 0x61, 0x6c, 0x6c};

        @Override
        @SuppressLint("MissingPermission")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // Only a successful write posts CONNECT_SUCCESS. A failed write just logs, and the 35
            // s timeout then reports failure.
            if(status == BluetoothGatt.GATT_SUCCESS){
                // 描述符写入成功   连接成功回调到主线程
                LogUtils.BLE_ERROR("onDescriptorWrite-->描述符写入成功！！！" + descriptor.getUuid() + "，value " + binaryToHexString(descriptor.getValue()));
                workHandler.sendEmptyMessage(CONNECT_SUCCESS);
            }else{
                LogUtils.debug("onDescriptorWrite-->描述符写入操作失败，蓝牙通信失败...");
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };
    
    long lastWriteTime;
    /**
     * Set by executeWrite in milliseconds. This class never reads it.
     */
    long mLastTime;
    /**
     * Public switch for the 133 retry path in onConnectionStateChange.
     */
    public boolean needRetry = true;
    // 重连
    private void gattError133(String method) {
        LogUtils.error("BluetoothGattCallback：" + method + "--> 因status=133，所以将关闭Gatt重新连接...");
        // CLOSE_GATT was posted just before this call, so the closed GATT is gone before the retry
        // runs.
        retryNum ++;
        // Setting EDIT first keeps the CONNECTING guard from dropping the retry. LINK_TIME_OUT*2 =
        // 2000 ms delay.
        mConnectStatus = BleConnectStatus.EDIT;
        workHandler.sendEmptyMessageDelayed(CONNECT_GATT,LINK_TIME_OUT*2);
    }

    // 16进制输出信息
    public static String binaryToHexString(byte[] bytes) {
        String hex = "";
        String result = "";
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // High nibble, then low nibble, then a comma after each byte. For example, {0x1A,
                // 0x05} gives "1A,05,". Null or empty input gives "".
                hex = String.valueOf("0123456789ABCDEF".charAt((bytes[i] & 0xf0) >> 4));
                hex += String.valueOf("0123456789ABCDEF".charAt(bytes[i] & 0xf));
                result += hex + ",";
            }

        }
        return result;
    }

    
    // 通过反射停止并注销所有扫描客户端
    public static boolean releaseAllScanClient(){
        try {
            // Reaches the hidden manager and then its GATT object by reflection. It returns false
            // if either lookup yields null, and any thrown exception is printed before returning
            // false.
            Object iBluetoothManager = getIBluetoothManager(BluetoothAdapter.getDefaultAdapter());
            if (iBluetoothManager == null) {
                return false;
            }

            Object iGatt = getIBluetoothGatt(iBluetoothManager);
            if (iGatt == null) {
                return false;
            }

            Method unregisterClient = getDeclaredMethod(iGatt,"unregisterClient",int.class);

            Method stopScan = null;
            int pattern=0;
            try {
                // Tries the two-argument stopScan first. If that lookup throws, it falls back to
                // the one-argument form and records which one through pattern.
                stopScan = getDeclaredMethod(iGatt, "stopScan", int.class, boolean.class);
                pattern=0;
            }catch (Exception e){
                stopScan = getDeclaredMethod(iGatt, "stopScan", int.class);
                pattern=1;
            }

            // Calls stopScan and unregisterClient for every integer from 0 to 40 inclusive, 41
            // values. Failures for a single value are ignored, so true only means the methods were
            // found.
            for(int i=0;i<=40;i++){
                if(pattern==0) {
                    try {
                        stopScan.invoke(iGatt, i, false);
                    } catch (Exception e) {
                    }
                }
                if(pattern==1){
                    try {
                        stopScan.invoke(iGatt, i);
                    } catch (Exception e) {
                    }
                }
                try {
                    unregisterClient.invoke(iGatt,i);
                }catch (Exception e) {
                }
            }
            stopScan.setAccessible(false);
            unregisterClient.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("PrivateApi")
    public static Object getIBluetoothGatt(Object iBluetoothManager) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // If the invoked method throws, the trace is printed and the fresh Object made beforehand
        // is returned. That Object is not null.
        Method getBluetoothGatt = getDeclaredMethod(iBluetoothManager,"getBluetoothGatt");
        Object object = new Object();
        try {
            object = getBluetoothGatt.invoke(iBluetoothManager);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return object;
    }

    @SuppressLint("PrivateApi")
    public static Object getIBluetoothManager(BluetoothAdapter adapter) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looks the method up on BluetoothAdapter itself and invokes it on adapter. A missing
        // method or a failed call propagates to the caller.
        Method getBluetoothManager = getDeclaredMethod(BluetoothAdapter.class,"getBluetoothManager");
        return getBluetoothManager.invoke(adapter);
    }

    // 反射获得class某个类的声明字段属性 等效调用 class.getDeclaredField()
    public static Field getDeclaredField(Class<?> clzz,String fieldName) throws NoSuchFieldException {
        // Looks only at fields declared directly on clzz, not inherited ones. Accessibility stays
        // switched on for the returned Field.
        Field field = clzz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    // 反射获得class某个类的声明方法 等效调用 class.getDeclaredMethod()
    public static Method getDeclaredMethod(Class<?> clzz,String methodName,Class<?>... params) throws NoSuchMethodException {
        // Matches by exact parameter types among methods declared on clzz itself. Accessibility
        // stays switched on.
        Method method = clzz.getDeclaredMethod(methodName,params);
        method.setAccessible(true);
        return method;
    }

    // 反射获得类的声明字段属性 等效调用 class.getDeclaredField()
    public static Field getDeclaredField(Object obj,String name) throws NoSuchFieldException {
        // Uses obj's runtime class, so a field declared only in a superclass throws
        // NoSuchFieldException.
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // 反射获得clazz类的声明方法 等效调用 class.getDeclaredMethod()
    public static Method getDeclaredMethod(Object obj,String methodName,Class<?>... params) throws NoSuchMethodException {
        // Uses obj's runtime class, so only methods declared directly on that class are found.
        // This is why the iGatt lookups depend on the concrete class returned.
        Method method = obj.getClass().getDeclaredMethod(methodName,params);
        method.setAccessible(true);
        return method;
    }

    /**
     * 如果已连接则刷新蓝牙缓存
     */
    public boolean refreshDeviceCache() {
        // Returns the result of the hidden refresh call. It returns false when there is no GATT or
        // the reflection throws one of the caught exceptions.
        if (mBluetoothGatt != null){
            try {
                LogUtils.d("clear gatt cache");
                // getMethod finds only public methods, inherited ones included, unlike the
                // getDeclaredMethod helpers above.
                Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    refreshMethod.setAccessible(true);
                    boolean refreshed = (Boolean) refreshMethod.invoke(mBluetoothGatt);
                    refreshMethod.setAccessible(false);
                    return refreshed;
                }
            }
            catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
}
