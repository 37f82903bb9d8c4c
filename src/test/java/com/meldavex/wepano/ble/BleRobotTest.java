/*
 * Drives the robot interface from InterfaceEntry against the test gimbal on Robolectric's
 * Bluetooth shadows, covering scan, connect, orientation moves and button frames. Callbacks are
 * logged as text in events, which each test polls with await while idling the main looper. connect
 * is the common start: the gimbal appears, a scan lists it, the scan ends and its address is
 * connected. tearDown disposes the robot and powers off any gimbal, so no link carries over into
 * the next test.
 */
package com.meldavex.wepano.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.c.ble.ModeCatalog.ModeCodes;
import com.c.ble.StabilizerController;
import com.meldavex.wepano.interfaces.IRobotInterface;
import com.meldavex.wepano.interfaces.InterfaceEntry;
import com.meldavex.wepano.interfaces.RobotCallbacks;
import com.meldavex.wepano.robot.DriverRegistry;
import com.sybelix.ble.lifecycle.LifecycleCallback;
import com.sybelix.ble.lifecycle.LifecycleListener;
import com.sybelix.ble.lifecycle.LongPressLeverListener;
import com.sybelix.ble.log.LogConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import example.gimbal.SmoothQGimbal;

// Unity gets the robot from InterfaceEntry; the gimbal is the stand-in of stubs/example/gimbal.
@RunWith(RobolectricTestRunner.class)
public class BleRobotTest {
    /**
     * The address given to every test gimbal; it is also the address connected to and looked up by
     * the tests.
     */
    private static final String MAC = "C4:7C:8D:60:00:01";
    /**
     * Synchronized because callbacks and the test thread may touch it at the same time.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private IRobotInterface robot;
    private SmoothQGimbal gimbal;

    @Before
    public void setUp() {
        // Every test starts with these permissions granted and the adapter on; the scan test turns
        // the adapter off again to see the not-enabled state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        robot = InterfaceEntry.getRobotInterface(new RobotCallbacks() {
            public void onBLEStateChanged(String state) { events.add("state " + state); }
            public void onConnected(boolean result) { events.add("connected " + result); }
            public void onScanResulted(String json) { events.add("scan " + json); }
            public void onOrientationSent(boolean result) { events.add("sent " + result); }
            public void onOrientationResulted(boolean result, int yaw, int pitch, int roll) {
                events.add("orientation " + result + " " + yaw + " " + pitch + " " + roll);
            }
            public void onOrientationSet(boolean result) { events.add("set " + result); }
        }, activity);
    }

    @After
    public void tearDown() {
        robot.dispose();
        // Only tests that created a gimbal have one to power off.
        if (gimbal != null) {
            gimbal.powerOff();
        }
    }

    @Test
    public void scanReportsTheStatesAndListsTheSmoothQOnly() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // startScan returns true even with the adapter off; the state is reported through the
        // callback.
        assertTrue(robot.startScan());
        await(() -> events.contains("state BLUETOOTH_NOT_ENABLED"));
        Intent turnedOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        // Waits until a receiver for the state-on broadcast is registered, since a broadcast sent
        // earlier would reach no one.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(turnedOn));
        shadowOf(adapter).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(turnedOn);
        // READY alone is not enough; scanning has begun only once an LE scan callback is
        // registered.
        await(() -> events.contains("state READY") && !shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // These bytes are delivered 15 times, over about 1.5 s, to every scan callback; afterwards
        // events still holds only the two states, so this device is never listed.
        byte[] heartRateBand = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18};
        for (int i = 0; i < 15; i++) {
            for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
                scan.onLeScan(adapter.getRemoteDevice("00:22:D0:00:00:02"), -50, heartRateBand);
            }
            idleFor(100);
        }
        assertEquals(Arrays.asList("state BLUETOOTH_NOT_ENABLED", "state READY"), events);

        // The gimbal is created only now, and its appearance produces the third event, a scan
        // result.
        gimbal = new SmoothQGimbal(MAC);
        await(() -> events.size() > 2);
        // The scan result is JSON with Name, ModelName, MacAddress and RSSI; the RSSI comes
        // through as -60.
        JSONObject found = new JSONObject(events.get(2).substring("scan ".length()));
        assertEquals("SmoothQ", found.getString("Name"));
        assertEquals("星全景云台（Smooth Q）", found.getString("ModelName"));
        assertEquals(MAC, found.getString("MacAddress"));
        assertEquals(-60, found.getInt("RSSI"));
    }

    @Test
    public void connectsByAScannedAddressAndDisconnects() {
        // An address that no scan has listed is refused.
        assertFalse("not scanned", robot.connect("00:22:D0:00:00:03"));
        connect();
        assertTrue(robot.isConnected());
        assertTrue(gimbal.isConnected());
        // The button frames, once they flow, must not hold the link up.
        await(gimbal::notifiesButtons);

        // disconnect reports at once, but the gimbal's side drops its link later, hence the wait.
        assertTrue(robot.disconnect());
        assertFalse(robot.isConnected());
        await(() -> !gimbal.isConnected());
    }

    @Test
    public void setOrientationsWalksTheRegistersAndEndsOnTheTarget() {
        connect();
        // Cleared so that received holds only the writes of this move.
        gimbal.received.clear();
        // Yaw 20, pitch -30 and roll 0 over 1000 ms; both "sent" and "set" must come true.
        robot.setOrientations(20, -30, 0, 1000);
        await(() -> events.contains("set true"));
        assertTrue(events.contains("sent true"));
        // The first eight register writes, in order; ModeCodes.tertiaryType1Id49 is written twice.
        assertEquals(Arrays.asList(ModeCodes.tertiaryType1Id48, ModeCodes.tertiaryType1Id49, ModeCodes.tertiaryType1Id55,
                ModeCodes.tertiaryType1Id54, ModeCodes.tertiaryType1Id51, ModeCodes.tertiaryType1Id53,
                ModeCodes.tertiaryType1Id52, ModeCodes.tertiaryType1Id49), gimbal.received.subList(0, 8));
    }

    @Test
    public void aLongMoveThatArrivesReportsSet() {
        connect();
        // A 4500 ms move; await's 10 s deadline leaves room for it to finish and report set true.
        robot.setOrientations(20, -30, 0, 4500);
        await(() -> events.contains("set true") || events.contains("set false"));
        assertTrue(events.toString(), events.contains("set true"));
    }

    @Test
    public void theReadBackMayMissYawAndPitchByADegreeButNotRoll() {
        connect();
        // Offsets of 100 on index 0 and -100 on index 2 still give set true for 10, 10, 0.
        gimbal.offset[0] = 100;
        gimbal.offset[2] = -100;
        assertSet(true, 10, 10, 0);
        gimbal.offset[0] = gimbal.offset[2] = 0;
        // Pitch -180 with no offset also counts as reached.
        assertSet(true, 0, -180, 0);
        // An offset of 200 on index 2, or 100 on index 1, makes set false.
        gimbal.offset[2] = 200;
        assertSet(false, 10, 10, 0);
        gimbal.offset[2] = 0;
        gimbal.offset[1] = 100;
        assertSet(false, 10, 10, 0);
    }

    @Test
    public void getOrientationsReportsYawPitchAndRoll() {
        connect();
        // With these offsets, the read-back must report yaw -20, pitch 10 and roll 5.
        gimbal.offset[0] = 1000;
        gimbal.offset[1] = 500;
        gimbal.offset[2] = -2000;
        robot.getOrientations();
        await(() -> events.contains("orientation true -20 10 5"));
    }

    @Test
    public void buttonFramesReachTheListeners() {
        connect();
        // The StabilizerController is taken from the private "client" field of the driver
        // registered for MAC.
        StabilizerController controller = ReflectionHelpers.getField(DriverRegistry.findDriverByMac(MAC), "client");
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        controller.setShootListener(() -> heard.add("shoot"));
        controller.setPressFnListener(() -> heard.add("fn"));
        controller.setLongPressFnListener(() -> heard.add("long fn"));
        controller.setLongPressLeverListener(new LongPressLeverListener() {
            public void onLongPressLeverT() { heard.add("long t"); }
            public void onLongPressLeverW() { heard.add("long w"); }
        });
        controller.setPressLeverListener(new LifecycleListener() {
            public void onStart() { heard.add("t"); }
            public void onStop() { heard.add("w"); }
        });
        controller.setRotationListener(new LifecycleCallback() {
            public void onStart() { heard.add("ccw"); }
            public void onStop() { heard.add("cw"); }
        });
        // Presses start only once button notifications are on.
        await(gimbal::notifiesButtons);

        // Nine codes are pressed and eight callbacks are expected, in the order asserted below.
        for (int event : new int[] {55, 56, 57, 58, 59, 60, 71, 72, 75}) {
            gimbal.press(event);
        }
        await(() -> heard.size() == 8);
        assertEquals(Arrays.asList("t", "w", "cw", "ccw", "fn", "long t", "long w", "long fn"), heard);
        // The shoot press is checked on its own, after the others.
        gimbal.press(54);
        await(() -> heard.contains("shoot"));
    }

    @Test
    public void aShootPressWhoseModelCannotBeReadIsDropped() {
        connect();
        // Zeroing the properties of the information service's first characteristic makes it
        // unreadable; with LogConfig on, failures logged with a throwable under "Stabilizer"
        // become visible.
        BluetoothGattService information = ReflectionHelpers.getField(gimbal, "information");
        ReflectionHelpers.setField(information.getCharacteristics().get(0), "mProperties", 0);
        ReflectionHelpers.setStaticField(LogConfig.class, "enabled", true);
        List<Throwable> errors = new ArrayList<>();
        // An uncaught error on the test thread is collected rather than ending the run; the
        // handler is removed again below.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));
        await(gimbal::notifiesButtons);
        // A press whose read waits in the radio's queue is pushed on by the next one.
        int[] checks = {0};
        await(() -> {
            // Presses 54 on every 50th poll (about every half second) until an error is caught or
            // a logged throwable shows the read failed.
            if (checks[0]++ % 50 == 0) gimbal.press(54);
            return !errors.isEmpty()
                    || ShadowLog.getLogsForTag("Stabilizer").stream().anyMatch(log -> log.throwable != null);
        });
        Thread.currentThread().setUncaughtExceptionHandler(null);
        ReflectionHelpers.setStaticField(LogConfig.class, "enabled", false);
        // The failed read must be logged, not thrown.
        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void aConnectRepeatedBeforeTheLinkIsUpLeavesNoStaleWatch() {
        gimbal = new SmoothQGimbal(MAC);
        robot.startScan();
        // Waits for the gimbal to be listed, since connect accepts only scanned addresses.
        await(() -> events.stream().anyMatch(event -> event.startsWith("scan ")));
        robot.finishScan();
        assertTrue(robot.connect(MAC));
        // A repeated connect before the link is up also returns true.
        assertTrue(robot.connect(MAC));
        await(() -> events.contains("connected true"));
        events.clear();
        robot.disconnect();
        await(() -> !gimbal.isConnected());
        // After the link drops, 200 ms of idling must bring no further callback.
        idleFor(200);
        assertEquals(Collections.emptyList(), events);
    }

    private void assertSet(boolean result, int yaw, int pitch, int roll) {
        events.clear();
        // Moves last 200 ms. If the opposite result arrives, await times out, because the wanted
        // event never shows.
        robot.setOrientations(yaw, pitch, roll, 200);
        await(() -> events.contains("set " + result));
    }

    private void connect() {
        // The gimbal is created before scanning so the scan can find it, and the scan is ended
        // before connecting.
        gimbal = new SmoothQGimbal(MAC);
        assertTrue(robot.startScan());
        await(() -> events.stream().anyMatch(event -> event.startsWith("scan ")));
        robot.finishScan();
        assertTrue(robot.connect(MAC));
        await(() -> events.contains("connected true"));
    }

    private void await(BooleanSupplier condition) {
        // A 10 s deadline; the timeout message carries the events seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            idleFor(10);
        }
    }

    private void idleFor(long millis) {
        // Runs posted main-thread work, then sleeps so other threads can advance; an interrupt is
        // turned into a test failure.
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
