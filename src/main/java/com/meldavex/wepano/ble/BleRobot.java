/*
 * Scans for Bluetooth LE devices with RxAndroidBle, reports the ones DriverRegistry recognises to
 * RobotCallbacks as JSON, and connects to one by MAC address through the RobotDriver chosen for
 * it. Scanning and connecting each keep their own subscription field, and isScanning and
 * isConnected are read from these fields. connect builds a shared connection observable and hands
 * it to the driver. A separate watch on connection state reports CONNECTED or failure to the
 * callbacks and ends once connected. Orientation reads and writes go to the driver only while
 * connected.
 */
package com.meldavex.wepano.ble;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.meldavex.wepano.interfaces.IRobotInterface;
import com.meldavex.wepano.interfaces.RobotCallbacks;
import com.meldavex.wepano.robot.DriverRegistry;
import com.meldavex.wepano.robot.RetryWithDelay;
import com.meldavex.wepano.robot.RobotDriver;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.helpers.AdvertisedServiceUUIDExtractor;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BleRobot implements IRobotInterface {

    private Activity activity;

    private RxBleClient bleClient;
    private Subscription scanSubscription;

    private RxBleDevice bleDevice;
    private RobotDriver robot;
    private Observable<RxBleConnection> connectionObservable;
    private Subscription connectionSubscription;

    private RobotCallbacks callbacks;

    private static String logTag = "Unity/Robot";
    /**
     * Static and replaced by each constructor call; it uses the looper of whichever thread ran the
     * latest constructor.
     */
    private static Handler mainHandler;

    /**
     * 构造函数
     *
     * @param ctx 调用当前类的上下文
     */
    public BleRobot(RobotCallbacks listener, Activity ctx) {
        activity = ctx;
        callbacks = listener;
        mainHandler = new Handler();
        bleClient = RxBleClient.create(ctx);
    }

    /**
     * Scan results are delivered on this scheduler, so it needs a constructed instance before
     * first use.
     */
    public static Scheduler mainThreadScheduler() {
        return AndroidSchedulers.from(mainHandler.getLooper());
    }

    @Override
    public void dispose() {
        // The link is dropped first, then any scan is stopped.
        disconnect();
        finishScan();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * 设备是否已接入
     *
     * @return 是否已接入
     */
    @Override
    public boolean isConnected() {
        // connectionObservable is set only after a driver is found and is cleared by disconnect,
        // and bleDevice is always set before it, so the second check never sees a null device.
        return connectionObservable != null &&
                bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * 接入设备
     *
     * @param macAddress 要接入的设备Mac地址
     */
    @Override
    public boolean connect(String macAddress) {
        // An existing live connection is kept rather than replaced, and the call reports false.
        if (isConnected())
            return false;
        // A driver left from an earlier attempt that never reached CONNECTED is detached first.
        if (robot != null) {
            robot.disconnect(callbacks);
            robot = null;
        }
        // So is the state watch of an earlier connect that has not reached CONNECTED.
        if (connectionSubscription != null) connectionSubscription.unsubscribe();
        bleDevice = bleClient.getBleDevice(macAddress);
        // A null driver means the MAC is not recognised, so nothing is subscribed and false is
        // returned.
        robot = DriverRegistry.findDriverByMac(macAddress);
        if (robot == null) {
            Log.i(logTag, "未能识别的设备：" + macAddress + "！");
            return false;
        }

        // Retry the connection state observation on failure
        Observable<RxBleConnection.RxBleConnectionState> observableWithRetry =
                bleDevice.observeConnectionStateChanges()
                        .retryWhen(new RetryWithDelay(3, 3000));

        // Build the connection observable.
        connectionObservable = bleDevice
                .establishConnection(false)
                .compose(new ConnectionSharingAdapter());
        // After establishing a connection, handles the connection states.
        connectionSubscription = observableWithRetry
                .subscribe(new Subscriber<RxBleConnection.RxBleConnectionState>() {
                    @Override
                    public void onNext(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                        handleConnectionState(rxBleConnectionState);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // Reached when the retrying state watch finally fails, and reported to the
                        // callbacks as not connected.
                        callbacks.onConnected(false);
                    }

                    void handleConnectionState(RxBleConnection.RxBleConnectionState connectState) {
                        boolean connected = connectState == RxBleConnection.RxBleConnectionState.CONNECTED;
                        if (connected) {
                            // Once CONNECTED, the watch ends itself, so later state changes are
                            // not reported through this subscriber.
                            connectionSubscription.unsubscribe();
                            connectionSubscription = null;
                        }
                        // Every state other than CONNECTED is reported as false, so callbacks may
                        // see several false reports before one true.
                        callbacks.onConnected(connected);
                    }
                });

        // The driver receives the shared connection, the device and the callbacks.
        robot.attach(connectionObservable, bleDevice, callbacks);

        return true;
    }

    /**
     * 中断机器人接入
     *
     * @return 是否中断成功
     */
    @Override
    public boolean disconnect() {
        // The connection observable is cleared only when a driver exists, and clearing it makes
        // isConnected false.
        if (robot != null) {
            Log.d(logTag, "正在断开机器人……");
            robot.disconnect(callbacks);
            this.connectionObservable = null;
            robot = null;
        }
        if (connectionSubscription != null) {
            connectionSubscription.unsubscribe();
            connectionSubscription = null;
        }
        return true;
    }

    /**
     * 设备是否扫描中
     *
     * @return 是否扫描中
     */
    @Override
    public boolean isScanning() {
        // True from startScan until finishScan, even while Bluetooth is not ready or after the
        // scan has failed.
        return scanSubscription != null;
    }

    @Override
    public boolean startScan() {
        if (scanSubscription != null)
            return false;
        // The permission request runs asynchronously with request code 1, and the scan below is
        // set up without waiting for the answer.
        if (ContextCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{ACCESS_COARSE_LOCATION}, 1);
        }

        final AdvertisedServiceUUIDExtractor scanRecordParser = new AdvertisedServiceUUIDExtractor();
        // startWith emits the current adapter state so a scan starts at once if already READY.
        // switchMap cancels the previous inner scan on each new state, so turning Bluetooth off
        // stops scanning and READY starts it again.
        scanSubscription = bleClient.observeStateChanges()
                .startWith(bleClient.getState())
                .subscribeOn(Schedulers.newThread())
                .switchMap(new Func1<RxBleClient.State, Observable<RxBleScanResult>>() {
                    @Override
                    public Observable<RxBleScanResult> call(RxBleClient.State bleState) {
                        return scanWhenReady(bleState);
                    }

                    Observable<RxBleScanResult> scanWhenReady(RxBleClient.State bleState) {
                        // Each adapter state is reported as its toString text.
                        callbacks.onBLEStateChanged(bleState.toString());
                        if (bleState == RxBleClient.State.READY) {
                            Log.d(logTag, "正在开始扫描设备……");
                            return bleClient.scanBleDevices();
                        } else {
                            return Observable.empty();
                        }
                    }

                })
                .sample(1, TimeUnit.SECONDS)
                .observeOn(mainThreadScheduler())
                .subscribe(new Subscriber<RxBleScanResult>() {
                    @Override
                    public void onNext(RxBleScanResult rxBleScanResult) {
                        handleScanResult(rxBleScanResult);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(logTag, "设备扫描成功完成……");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure is reported as a null result, and scanSubscription stays set
                        // until finishScan.
                        e.printStackTrace();
                        callbacks.onScanResulted(null);
                    }

                    void handleScanResult(RxBleScanResult rxBleScanResult) {
                        RxBleDevice device = rxBleScanResult.getBleDevice();
                        // The driver is matched on the device and the service UUIDs parsed from
                        // its advertisement; unmatched devices are only logged.
                        RobotDriver driver = DriverRegistry.findDriver(device,
                                scanRecordParser.extractUUIDs(rxBleScanResult.getScanRecord()));
                        if (driver == null) {
                            Log.d(logTag, "未能识别的设备：" + device.getMacAddress() + " (" + device.getName() + ")");
                        } else {
                            String scanResult;
                            try {
                                JSONObject scanResultJson = new JSONObject();
                                // JSONObject.put with a null value removes the key, so a device
                                // without a name produces JSON with no Name entry.
                                scanResultJson.put("Name", device.getName());
                                scanResultJson.put("ModelName", driver.getModelName());
                                scanResultJson.put("MacAddress", device.getMacAddress());
                                scanResultJson.put("RSSI", rxBleScanResult.getRssi());
                                scanResult = scanResultJson.toString();
                                Log.d(logTag, "扫描到设备：" + scanResult + "……");
                                callbacks.onScanResulted(scanResult);
                            } catch (JSONException jsonFailure) {
                                jsonFailure.printStackTrace();
                            }
                        }
                    }

                });
        return true;
    }

    @Override
    public boolean finishScan() {
        if (scanSubscription == null) {
            return false;
        }
        // Unsubscribing ends both the adapter-state watch and any scan running under it.
        scanSubscription.unsubscribe();
        scanSubscription = null;
        return true;
    }

    @Override
    public boolean getOrientations() {
        // Returns false without contacting the driver when not connected; otherwise returns the
        // driver's own result.
        return isConnected() && robot != null && robot.readOrientation();
    }

    @Override
    public boolean setOrientations(int yaw, int pitch, int roll, int durationMillis) {
        return isConnected() && robot != null && robot.setOrientation(yaw, pitch, roll, durationMillis);
    }

}
