/*
 * Finds the driver for a scanned BLE device: drivers are asked in list order to detect a model
 * from the advertised services, and the first match is returned and kept under the device's MAC
 * address for findDriverByMac. The list holds one SmoothQDriver built in the static initializer,
 * and that one instance is shared by every device it matches.
 */
package com.meldavex.wepano.robot;

import com.polidea.rxandroidble.RxBleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 驱动程序注册系统。按设备的MAC地址记录与之匹配的驱动程序。
 */
public final class DriverRegistry {
    private static List<RobotDriver> drivers;
    private static HashMap<String, RobotDriver> driversByMac;
    static {
        drivers = new ArrayList<>();
        drivers.add(new SmoothQDriver());
        driversByMac = new HashMap<>();
    }

    /**
     * 根据设备支持的服务来查找支持它的驱动程序
     * @param device Ble设备信息
     * @param services 设备支持的服务列表
     * @return 可处理该设备的驱动程序，如果不存在，则返回null。
     */
    public static RobotDriver findDriver(RxBleDevice device, List<UUID> services) {
        RobotDriver resultDriver = null;
        for (int i = 0; i < drivers.size(); i++) {
            RobotDriver driver = drivers.get(i);
            // detectModel also stores its answer, null included, in the shared driver's modelName.
            String model = driver.detectModel(device, services);
            if (model != null) {
                resultDriver = driver;
                String address = device.getMacAddress();
                driversByMac.put(address, driver);
                break;
            }
        }
        return resultDriver;
    }

    public static RobotDriver findDriverByMac(String mac) {
        return driversByMac.get(mac);
    }
}
