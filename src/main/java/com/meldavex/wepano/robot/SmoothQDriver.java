/*
 * Drives the Smooth Q stabilizer through a StabilizerController that each attach builds from the
 * connection and device. readOrientation reads yaw, pitch and roll in turn on the io scheduler and
 * reports them through callbacks on BleRobot's main-thread scheduler. setOrientation writes a
 * target and then polls the three angles until they match within tolerance, with the whole chain
 * bounded by a timeout. Both methods return false as soon as the chain is subscribed, and results
 * reach the caller only through the RobotCallbacks passed to attach.
 */
package com.meldavex.wepano.robot;

import android.util.Log;

import com.c.ble.StabilizerController;
import com.meldavex.wepano.ble.BleRobot;
import com.meldavex.wepano.interfaces.RobotCallbacks;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 智云星全景云台的驱动程序
 */
class SmoothQDriver extends RobotDriver {

    // 获取核心的智云云台客户端
    // Its registers 34, 35 and 36 read pitch, roll and yaw, the axes that 51, 52 and 53 set.
    private StabilizerController client;

    @Override
    protected String matchModelName(RxBleDevice device, List<UUID> services) {
        // Exact UUID match against the advertised list; any other device gets null, so
        // DriverRegistry tries its next driver.
        if (services.contains(UUID.fromString("0000FEE9-0000-1000-8000-00805F9B34FB")))
            return "星全景云台（Smooth Q）";
        return null;
    }

    @Override
    public void attach(Observable<RxBleConnection> connection, RxBleDevice device, RobotCallbacks callbacks) {
        super.attach(connection, device, callbacks);
        // A repeated attach disconnects the earlier controller before building a new one, so one
        // driver holds a single live controller.
        if (client != null)
            client.disconnect();
        client = new StabilizerController(device, connection);
        client.connect();
    }

    @Override
    public void disconnect(RobotCallbacks callbacks) {
        // Does nothing before the first attach; the callbacks argument is not used.
        if (client != null)
            client.disconnect();
    }

    @Override
    public boolean readOrientation() {
        // concatWith subscribes each read only after the previous one completes. With one value
        // per read, buffer(3) yields a single list ordered yaw, pitch, roll, which
        // publishOrientation passes on in that order.
        client.readYawAngle().concatWith(client.readPitchAngle())
                .concatWith(client.readRollAngle())
                .subscribeOn(Schedulers.io())
                .observeOn(BleRobot.mainThreadScheduler())
                .buffer(3)
                .subscribe(new Subscriber<List<Integer>>() {
                    @Override
                    public void onNext(List<Integer> integers) {
                        publishOrientation(integers);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Any read failure reports false with all three angles at 0.
                        callbacks.onOrientationResulted(false, 0, 0, 0);
                    }

                    public void publishOrientation(List<Integer> integers) {
                        callbacks.onOrientationResulted(true, integers.get(0),integers.get(1), integers.get(2));
                    }
                });
        return false;
    }

    /**
     * Waits period ms, reads all three angles and emits true when they match the target. On a
     * mismatch it recurses with a 200 ms wait, so it never emits false, and an unmatched poll ends
     * only by a read error or the caller's timeout.
     */
    private Observable<Boolean> awaitOrientation(int yaw, int pitch, int roll, int period) {
        // 等待指定的毫秒数后读取位置
        return Observable.timer(period, TimeUnit.MILLISECONDS)
                .switchMap(new Func1<Long, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Long aLong) {
                        return readAndCompare(aLong);
                    }
                    public Observable<Boolean> readAndCompare(Long aLong) {
                        return client.readYawAngle()
                                .concatWith(client.readPitchAngle())
                                .concatWith(client.readRollAngle())
                                .subscribeOn(Schedulers.io())
                                .observeOn(BleRobot.mainThreadScheduler())
                                .buffer(3)
                                .switchMap(new Func1<List<Integer>, Observable<Boolean>>() {
                                    @Override
                                    public Observable<Boolean> call(List<Integer> integers) {
                                        return checkReading(integers);
                                    }
                                    public Observable<Boolean> checkReading(List<Integer> values) {
                                        // Readings are [yaw, pitch, roll] from buffer(3), so index
                                        // 1 is compared with pitch and index 0 with yaw.
                                        Log.d("Zhiyun", "成功读取位置 (" + values.get(0) + ", " + values.get(1) + ", " + values.get(2) + ")");
                                        // 如果是正确，则允许存在1度的误差
                                        boolean check = Math.abs(pitch - values.get(1)) <= 1;

                                        // 但如果目标就是-180度，结果就是+180度，则仍然为正确
                                        if (pitch == -180 && values.get(1) == 180)
                                            check = true;

                                        // 但如果目标就是+180度，结果就是-180度，则仍然为正确
                                        if (pitch == +180 && values.get(1) == -180)
                                            check = true;

                                        // 同理，Yaw轴也允许存在1度的误差
                                        check = check && (Math.abs(yaw - values.get(0)) <= 1);
                                        // Roll must match exactly, and yaw has no ±180 wrap.
                                        // Target (90, -180, 0) accepts reading (91, 180, 0)
                                        // through the pitch wrap rule, but rejects (90, -180, 1);
                                        // a yaw target of 180 also rejects a yaw reading of -180.
                                        check = check && (values.get(2) == roll);
                                        if (check)
                                            return Observable.just(true);
                                        // A mismatch schedules another read 200 ms later instead
                                        // of emitting false.
                                        return awaitOrientation(yaw, pitch, roll, 200);
                                    }
                                });
                    }
                });
    }

    @Override
    public boolean setOrientation(final int yaw, final int pitch, final int roll, int durationMillis) {
        // setupStabilizer below takes pitch first, then yaw, then roll, unlike this method's own
        // order.
        Log.d("Zhiyun", "开始设置位置 (" + yaw + ", " + pitch + ", " + roll + ")");
        // Order: write the command, report the send result through onOrientationSent, then poll
        // from 600 ms on. The timeout covers the whole chain including polling: the move's own
        // time plus 4000 ms; a 6000 ms move gets 10000 ms. A target not reached by then reports
        // onOrientationSet(false).
        client.setupStabilizer(pitch, yaw, roll, durationMillis)
                .switchMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean written) {
                        return onSent(written);
                    }

                    public Observable<Boolean> onSent(Boolean written) {
                        // The write result is reported as given, and polling starts whether or not
                        // the write succeeded.
                        callbacks.onOrientationSent(written);
                        return awaitOrientation(yaw, pitch, roll, 600);
                    }
                }).timeout(durationMillis + 4000, TimeUnit.MILLISECONDS)
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The TimeoutException from timeout(...) and any write or read error all
                        // end here as failure.
                        callbacks.onOrientationSet(false);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleResult(aBoolean);
                    }

                    public void handleResult(Boolean success) {
                        // Only ever true, as awaitOrientation emits nothing else.
                        callbacks.onOrientationSet(success);
                    }
                });
        return false;
    }
}
