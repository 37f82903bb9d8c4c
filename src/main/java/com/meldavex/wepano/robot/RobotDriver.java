/*
 * Base for a robot driver: detectModel asks the subclass's matchModelName whether a BLE device
 * with the given services is a supported model, and keeps the answer, or null, in modelName for
 * getModelName. attach then stores the connection, device and callbacks that subclass methods use
 * to move the robot to a yaw, pitch and roll over a duration, read its orientation back and
 * disconnect. In SmoothQDriver the orientation methods rely on attach having run first.
 */
package com.meldavex.wepano.robot;

import com.meldavex.wepano.interfaces.RobotCallbacks;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.List;
import java.util.UUID;

import rx.Observable;

/**
 * 机器人驱动器。一个机器人驱动器可以用于处理多个型号的机器人。
 */
public abstract class RobotDriver {
    protected String modelName;
    protected RxBleDevice device;
    protected Observable<RxBleConnection> connection;
    protected RobotCallbacks callbacks;

    public String getModelName() {
        return modelName;
    }

    /**
     * 检测特定的设备是否匹配正确的型号
     * @param device 待检测的设备
     * @param services 设备支持的服务列表
     * @return 当设备型号可识别时，返回设备型号名称；否则，返回null。
     */
    public String detectModel(RxBleDevice device, List<UUID> services) {
        modelName = matchModelName(device, services);
        return modelName;
    }

    protected abstract String matchModelName(RxBleDevice device, List<UUID> services);

    public void attach(Observable<RxBleConnection> connection, RxBleDevice device, RobotCallbacks callbacks) {
        this.connection = connection;
        this.callbacks = callbacks;
        this.device = device;
    }

    public abstract void disconnect(RobotCallbacks callbacks);

    public abstract boolean setOrientation(int yaw, int pitch, int roll, int durationMillis);

    public abstract boolean readOrientation();
}
