/*
 * Stand-in for a Smooth Q gimbal, a Bluetooth LE device, under Robolectric. It advertises service
 * FEE9 to the LE scans registered with ShadowBluetoothAdapter, takes the GATT connections made to
 * its address (ShadowBluetoothDevice's connection interceptor) and answers over ShadowBluetoothGatt
 * like a GATT server: the stabilizer registers that the app writes and reads in CommandCodec's
 * status frames, its model name in the device information service, and its buttons pushed as data
 * frames. Its motors move the axes linearly to the targets over the move time.
 */
package example.gimbal;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.c.ble.BleStatus;
import com.c.ble.ModeCatalog.ModeCodes;
import com.sybelix.ble.log.CommandCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class SmoothQGimbal {
    public static final String MODEL = "SmoothQ";
    /** The code of the data frames that carry a button event as their param. */
    public static final int BUTTON = ModeCodes.rootType0Id1;
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 3, 0x03, (byte) 0xE9, (byte) 0xFE};

    private final String address;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic status =
            characteristic("9601", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic data =
            characteristic("9610", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattService stabilizer = service("0000FEE9-0000-1000-8000-00805F9B34FB",
            characteristic("9600", BluetoothGattCharacteristic.PROPERTY_WRITE), status, data);
    private final BluetoothGattService information;
    /** The radio: advertisements, connections and notifications go out on this thread. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private volatile BluetoothGatt link;
    private BluetoothGattCallback client;
    /** The characteristics whose notifications the app has turned on. */
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();

    /** Codes of the status frames received, in order. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());
    /** How far each axis (pitch, roll, yaw) stands off where its motor holds it, in 1/100 degree. */
    public final int[] offset = new int[3];
    private final int[] targets = new int[3], from = new int[3], to = new int[3];
    private boolean enabled;
    private int moveTimeHigh, moveTimeLow, moveMillis;
    private long moveStart;

    public SmoothQGimbal(String address) {
        this.address = address;
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(
                UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        model.setValue(MODEL);
        information = service("0000180A-0000-1000-8000-00805F9B34FB", model);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(MODEL);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    public boolean isConnected() {
        return link != null && !shadowOf(link).isClosed();
    }

    public boolean notifiesButtons() {
        return subscribed.contains(data.getUuid());
    }

    /** Presses a button: the event goes to the app as a data frame. */
    public void press(int event) {
        byte[] frame = {(byte) (BUTTON >> 8), (byte) BUTTON, (byte) (event >> 8), (byte) event};
        radio.execute(() -> send(data, frame));
    }

    public void powerOff() {
        radio.shutdownNow();
    }

    private void advertise() {
        if (isConnected()) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, ADVERTISEMENT);
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(stabilizer);
        shadow.addDiscoverableService(information);
        shadow.allowCharacteristicNotification(status);
        shadow.allowCharacteristicNotification(data);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new Server());
        link = gatt;
        radio.execute(() -> shadow.notifyConnection(address));
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = link;
        if (gatt != null && subscribed.contains(characteristic.getUuid())) {
            characteristic.setValue(value);
            client.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** Acts on each status frame written and answers it with the same code. */
    private synchronized byte[] answer(byte[] frames) {
        byte[] replies = new byte[frames.length];
        for (int at = 0; at + 7 <= frames.length; at += 7) {
            BleStatus command = CommandCodec.decode(Arrays.copyOfRange(frames, at, at + 7));
            received.add(command.getCode());
            BleStatus reply = new BleStatus(command.getVersion(), command.getCode(),
                    write(command.getCode(), command.getParam()));
            System.arraycopy(CommandCodec.encode(reply), 0, replies, at, 7);
        }
        return replies;
    }

    /** Returns the register's value after the write; a read register ignores the param. */
    private int write(int code, int param) {
        int value = (short) param;
        if (code >= ModeCodes.primaryType1Id34 && code <= ModeCodes.primaryType1Id36) {
            int axis = code - ModeCodes.primaryType1Id34;
            int angle = position(axis) + offset[axis];
            // Read back within (-180, 180] degrees.
            return angle - 36000 * (int) Math.floor((angle + 17999) / 36000.0);
        } else if (code == ModeCodes.tertiaryType1Id48) {
            enabled = value == 1;
        } else if (code == ModeCodes.tertiaryType1Id49) {
            // 0 holds the axes where they are, 1 starts the move to the targets.
            for (int axis = 0; axis < 3; axis++) {
                from[axis] = to[axis] = position(axis);
            }
            if (value == 1 && enabled) {
                System.arraycopy(targets, 0, to, 0, 3);
                moveMillis = moveTimeHigh << 16 | moveTimeLow;
                moveStart = System.currentTimeMillis();
            }
        } else if (code >= ModeCodes.tertiaryType1Id51 && code <= ModeCodes.tertiaryType1Id53) {
            targets[code - ModeCodes.tertiaryType1Id51] = value;
        } else if (code == ModeCodes.tertiaryType1Id54) {
            moveTimeLow = param & 0xFFFF;
        } else if (code == ModeCodes.tertiaryType1Id55) {
            moveTimeHigh = param & 0xFFFF;
        }
        return param;
    }

    /** Where the motors hold the axis, in hundredths of a degree. */
    private int position(int axis) {
        long elapsed = System.currentTimeMillis() - moveStart;
        float done = moveMillis <= 0 ? 1 : Math.min(1, elapsed / (float) moveMillis);
        return Math.round(from[axis] + (to[axis] - from[axis]) * done);
    }

    private static BluetoothGattCharacteristic characteristic(String suffix, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("D44BC439-ABFD-45A2-B575-92541612" + suffix), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service =
                new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Sits between the phone's GATT client and its app: hands every event on and answers writes. */
    private class Server extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                link = null;
                subscribed.clear();
            }
            client.onConnectionStateChange(gatt, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            client.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            client.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(descriptor.getCharacteristic().getUuid());
            } else {
                subscribed.remove(descriptor.getCharacteristic().getUuid());
            }
            client.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            byte[] frames = characteristic.getValue().clone();
            client.onCharacteristicWrite(gatt, characteristic, status);
            // The reply goes out at the next connection event.
            radio.schedule(() -> send(SmoothQGimbal.this.status, answer(frames)), 20,
                    TimeUnit.MILLISECONDS);
        }
    }
}
