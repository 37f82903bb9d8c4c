/*
 * Talks to a BLE stabilizer with RxJava: each command is encoded by CommandCodec and written to
 * one characteristic, and the reply is read back from the status characteristic, decoded and
 * compared with what was sent. The constructor starts watching the connection, and each time it
 * reports connected, notifications from the status and data characteristics are decoded into
 * frames. handleButtonEvent maps each frame's parameter to whichever listener is registered.
 * setupStabilizer chains the public setters in one fixed order, each step waiting for the previous
 * reply. Frame dispatch, string reads and the single-click timer deliver on the Android main
 * thread.
 */
package com.c.ble;

import android.text.TextUtils;
import android.util.Pair;

import com.sybelix.ble.lifecycle.DoubleShootListener;
import com.sybelix.ble.lifecycle.LifecycleCallback;
import com.sybelix.ble.lifecycle.LifecycleListener;
import com.sybelix.ble.lifecycle.LongPressFnListener;
import com.sybelix.ble.lifecycle.LongPressLeverListener;
import com.sybelix.ble.lifecycle.PressFnListener;
import com.sybelix.ble.lifecycle.ShootListener;
import com.sybelix.ble.log.ByteUtils;
import com.sybelix.ble.log.CommandCodec;
import com.sybelix.ble.log.DebugLog;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class StabilizerController extends BleDeviceConnection {
   /**
    * Commands are written here, and writeAndListen collects their replies from statusUuid.
    * statusUuid is also listened to for button frames.
    */
   private static final UUID writeUuid = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600");
   private static final UUID statusUuid = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129601");
   /**
    * Used only for notifications in listenForFrames, where its bytes are grouped into 4-byte
    * frames.
    */
   private static final UUID dataUuid = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129610");
   private static final UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
   /**
    * Read by readModelName. The returned model string decides how a shoot press is handled in
    * checkModelAndShoot.
    */
   private static final UUID modelNumberUuid = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
   private static final UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
   private static final UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
   /**
    * Wall-clock milliseconds of the latest shoot click. It starts at 0, so the first click always
    * takes the single-click path.
    */
   private long lastClickTime;
   /**
    * Pending single-click timer. Unsubscribing it before it fires stops that click from producing
    * onShoot.
    */
   private Subscription clickSubscription;
   /**
    * Every listener stays null until its setter is called, and each dispatch skips a null
    * listener.
    */
   private LongPressFnListener longPressFnListener;
   private PressFnListener pressFnListener;
   private LongPressLeverListener longPressLeverListener;
   private LifecycleListener pressLeverListener;
   private LifecycleCallback rotationListener;
   private DoubleShootListener doubleShootListener;
   private ShootListener shootListener;

   /**
    * Watching begins right away, so frames reach the listeners as soon as the connection reports
    * true. Listeners can be set at any time afterwards.
    */
   public StabilizerController(RxBleDevice device, Observable<RxBleConnection> connectionObservable) {
      super(device, connectionObservable);
      this.watchConnectionState();
   }

   // A second click within 500 ms is a double-click; a single click only fires once 500 ms pass without another one.
   private void handleShootClick() {
      // Example: a click at t=1000 schedules onShoot for t=1500; a second click at t=1300 gives
      // 300 < 500, so it is a double-click and the timer is cancelled.
      boolean isDoubleClick = System.currentTimeMillis() - this.lastClickTime < 500L;
      if (!isDoubleClick) {
         // The timer's single tick arrives on the main thread, so shootListener is called there.
         this.clickSubscription = Observable.timer(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
               fire(aLong);
            }

            public void fire(Long aLong) {
               DebugLog.debug("Stabilizer", "Click shoot");
               if(StabilizerController.this.shootListener != null) {
                  StabilizerController.this.shootListener.onShoot();
               }

            }
         });
      } else {
         DebugLog.debug("Stabilizer", "Double-click shoot");
         // Cancelling the timer first means the pair of clicks yields only onDoubleShoot and no
         // onShoot.
         if(this.clickSubscription != null) {
            this.clickSubscription.unsubscribe();
         }

         if(this.doubleShootListener != null) {
            this.doubleShootListener.onDoubleShoot();
         }
      }

      // Set after both branches, so the 500 ms window is always measured from the most recent
      // click.
      this.lastClickTime = System.currentTimeMillis();
   }

   /**
    * Dispatches on the frame's parameter value. Values not listed are ignored without logging.
    */
   private void handleButtonEvent(BleStatus frame) {
      switch(frame.getParam()) {
         // Shoot does not fire directly: the model check decides between immediate shoot and click
         // detection.
         case 54:
            this.checkModelAndShoot();
            break;
         case 55:
            DebugLog.debug("Stabilizer", "press lever t");
            if(this.pressLeverListener != null) {
               this.pressLeverListener.onStart();
            }
            break;
         case 56:
            DebugLog.debug("Stabilizer", "press lever w");
            if(this.pressLeverListener != null) {
               this.pressLeverListener.onStop();
            }
            break;
         // Parameters 57 and 58 share one callback: 57 calls onStop and 58 calls onStart.
         case 57:
            DebugLog.debug("Stabilizer", "press cw");
            if(this.rotationListener != null) {
               this.rotationListener.onStop();
            }
            break;
         case 58:
            DebugLog.debug("Stabilizer", "press ccw");
            if(this.rotationListener != null) {
               this.rotationListener.onStart();
            }
            break;
         case 59:
            DebugLog.debug("Stabilizer", "press fn");
            if(this.pressFnListener != null) {
               this.pressFnListener.onPressFn();
            }
            break;
         case 71:
            DebugLog.debug("Stabilizer", "long press lever t");
            if(this.longPressLeverListener != null) {
               this.longPressLeverListener.onLongPressLeverT();
            }
            break;
         case 72:
            DebugLog.debug("Stabilizer", "long press lever w");
            if(this.longPressLeverListener != null) {
               this.longPressLeverListener.onLongPressLeverW();
            }
            break;
         case 75:
            DebugLog.debug("Stabilizer", "long press fn");
            if(this.longPressFnListener != null) {
               this.longPressFnListener.onLongPressFn();
            }
      }

   }

   /**
    * Decodes the characteristic bytes with the platform default charset and delivers the string on
    * the main thread.
    */
   private Observable<String> readString(UUID id) {
      return this.readCharacteristic(id).map(new Func1<byte[], String>() {
         @Override
         public String call(byte[] bytes) {
            return toText(bytes);
         }

         public String toText(byte[] bytes) {
            return new String(bytes);
         }
      }).observeOn(AndroidSchedulers.mainThread());
   }

   // Collects the reply bytes until they add up to the length of the request.
   private Observable<List<Byte>> sendBytes(final byte[] data) {
      // The reply is expected to be exactly as long as the request, so its length is captured for
      // the buffer below.
      final int length = data.length;
      // Notification chunks are flattened into single bytes so buffer can regroup them across
      // chunk boundaries. Example: a 7-byte request answered in chunks of 4 and 3 bytes yields one
      // list of 7.
      return this.writeAndListen(writeUuid, statusUuid, data).flatMap(new Func1<byte[], Observable<Byte>>() {
         @Override
         public Observable<Byte> call(byte[] chunk) {
            return splitBytes(chunk);
         }

         public Observable<Byte> splitBytes(byte[] chunk) {
            return Observable.from(ByteUtils.box(chunk));
         }
      }).buffer(length).flatMap(new Func1<List<Byte>, Observable<List<Byte>>>() {
         @Override
         public Observable<List<Byte>> call(List<Byte> bytes) {
            return checkLength(bytes);
         }

         public Observable<List<Byte>> checkLength(List<Byte> bytes) {
            return bytes.size() == length?Observable.just(bytes):Observable.<List<Byte>>error(new IllegalArgumentException("Data length failed, length=" + bytes.size()));
         }
      }).first();
   }

   /**
    * Encodes one command, sends it and decodes the same-length reply as a single BleStatus. Sent
    * and received bytes are logged in hex.
    */
   private Observable<BleStatus> sendCommand(BleStatus send) {
      final byte[] bytes = CommandCodec.encode(send);
      DebugLog.debug("Stabilizer", "Send " + toHex(bytes));
      return this.sendBytes(bytes).map(new Func1<List<Byte>, BleStatus>() {
         @Override
         public BleStatus call(List<Byte> data) {
            return toCommand(data);
         }

         public BleStatus toCommand(List<Byte> data) {
            byte[] bytes = ByteUtils.unbox(data.toArray(new Byte[0]));
            DebugLog.debug("Stabilizer", "Recv " + toHex(bytes));
            return CommandCodec.decode(bytes);
         }
      });
   }

   /**
    * Emits true when the decoded reply equals the sent command under BleStatus.equals, and false
    * otherwise. A mismatch is a value, not an error, so callers must check it.
    */
   private Observable<Boolean> sendCommandAck(final BleStatus command) {
      return this.sendCommand(command).map(new Func1<BleStatus, Boolean>() {
         @Override
         public Boolean call(BleStatus ack) {
            return matches(ack);
         }

         public Boolean matches(BleStatus ack) {
            return ack.equals(command);
         }
      });
   }

   /**
    * Both commands go out in one write, and the reply is split back into two by decodePair.
    */
   private Observable<Pair<BleStatus, BleStatus>> sendCommandPair(BleStatus command, BleStatus command2) {
      byte[] bytes = CommandCodec.encodePair(command, command2);
      DebugLog.debug("Stabilizer", "Send " + toHex(bytes));
      return this.sendBytes(bytes).map(new Func1<List<Byte>, Pair<BleStatus, BleStatus>>() {
         @Override
         public Pair<BleStatus, BleStatus> call(List<Byte> data) {
            return toPair(data);
         }

         public Pair<BleStatus, BleStatus> toPair(List<Byte> data) {
            byte[] bytes = ByteUtils.unbox(data.toArray(new Byte[0]));
            DebugLog.debug("Stabilizer", "Recv " + toHex(bytes));
            return CommandCodec.decodePair(bytes);
         }
      });
   }

   // The reply may carry the two commands in either order.
   private Observable<Boolean> sendPairAndVerify(final BleStatus command, final BleStatus command2) {
      return this.sendCommandPair(command, command2).map(new Func1<Pair<BleStatus, BleStatus>, Boolean>() {
         @Override
         public Boolean call(Pair<BleStatus, BleStatus> commandPair) {
            return matchesPair(commandPair);
         }

         public Boolean matchesPair(Pair<BleStatus, BleStatus> commandPair) {
            return commandPair.first.equals(command) && commandPair.second.equals(command2) || commandPair.first.equals(command2) && commandPair.second.equals(command);
         }
      });
   }

   /**
    * Performs a BLE read of the model name on every shoot press. TextUtils.equals accepts null. A
    * read error is only logged, so that press produces no shoot at all.
    */
   private void checkModelAndShoot() {
      this.readModelName().subscribe(new Action1<String>() {
         @Override
         public void call(String modelName) {
            onModel(modelName);
         }

         public void onModel(String modelName) {
            if(!TextUtils.equals(modelName, "Smooth3")) {
               if(StabilizerController.this.shootListener != null) {
                  StabilizerController.this.shootListener.onShoot();
               }
            } else {
               // Only this model goes through the 500 ms click detection; any other model shoots
               // at once.
               StabilizerController.this.handleShootClick();
            }

         }
      }, new Action1<Throwable>() {
         @Override
         public void call(Throwable throwable) {
            onError(throwable);
         }

         public void onError(Throwable throwable) {
            DebugLog.error("Stabilizer", "read model error", throwable);
         }
      });
   }

   /**
    * The anonymous action holds the current frame subscription. Each true starts a fresh
    * listenForFrames, and false unsubscribes it, which stops notifications until the next true.
    */
   private void watchConnectionState() {
      this.isConnected().subscribe(new Action1<Boolean>() {
         Subscription subscription;

         @Override
         public void call(Boolean connected) {
            handleConnection(connected);
         }

         public void handleConnection(Boolean connected) {
            if(!connected) {
               if(this.subscription != null) {
                  this.subscription.unsubscribe();
               }
            } else {
               this.subscription = StabilizerController.this.listenForFrames();
            }

         }
      });
   }

   // Status notifications arrive as 7-byte frames, data notifications as 4-byte frames.
   private Subscription listenForFrames() {
      // mergeDelayError holds back an error from one characteristic until the other finishes, so
      // one failing stream does not cut off the other's frames at once. Both streams are decoded
      // by the same CommandCodec.decode.
      return Observable.mergeDelayError(this.enableNotifications(statusUuid).flatMap(new Func1<byte[], Observable<Byte>>() {
         @Override
         public Observable<Byte> call(byte[] chunk) {
            return splitBytes(chunk);
         }

         public Observable<Byte> splitBytes(byte[] chunk) {
            return Observable.from(ByteUtils.box(chunk));
         }
      }).buffer(CommandCodec.STATUS_LENGTH), this.enableNotifications(dataUuid).flatMap(new Func1<byte[], Observable<Byte>>() {
         @Override
         public Observable<Byte> call(byte[] chunk) {
            return splitBytes(chunk);
         }

         public Observable<Byte> splitBytes(byte[] chunk) {
            return Observable.from(ByteUtils.box(chunk));
         }
      }).buffer(4)).map(new Func1<List<Byte>, BleStatus>() {
         @Override
         public BleStatus call(List<Byte> data) {
            return toCommand(data);
         }

         public BleStatus toCommand(List<Byte> data) {
            return CommandCodec.decode(ByteUtils.unbox(data.toArray(new Byte[0])));
         }
      }).filter(new Func1<BleStatus, Boolean>() {
         @Override
         public Boolean call(BleStatus command) {
            return isValid(command);
         }

         public Boolean isValid(BleStatus command) {
            return CommandCodec.isValid(command);
         }
      }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BleStatus>() {
         @Override
         public void call(BleStatus command) {
            handleFrame(command);
         }

         public void handleFrame(BleStatus command) {
            DebugLog.debug("Stabilizer", "recv " + command.toString());
            StabilizerController.this.handleButtonEvent(command);
         }
      }, new Action1<Throwable>() {
         @Override
         public void call(Throwable throwable) {
            onError(throwable);
         }

         public void onError(Throwable throwable) {
            DebugLog.error("Stabilizer", "recv error", throwable);
         }
      });
   }

   /**
    * Uses the same code as startPositionController, with value 0 instead of 1.
    */
   public Observable<Boolean> clearPositionRegister() {
      return this.sendCommandAck(new BleStatus(ModeCatalog.ModeCodes.tertiaryType1Id49, 0)).doOnNext(new Action1<Boolean>() {
         @Override
         public void call(Boolean aBoolean) {
            logClear(aBoolean);
         }

         public void logClear(Boolean aBoolean) {
            DebugLog.debug("Stabilizer", "清除位置定点寄存器!");
         }
      });
   }

   public Observable<String> readModelName() {
      return this.readString(modelNumberUuid);
   }

   /**
    * Sends a query with value 0 and returns CommandCodec.readValue of the reply. The result is not
    * moved to the main thread.
    */
   public Observable<Integer> readPitchAngle() {
      return this.sendCommand(new BleStatus(ModeCatalog.ModeCodes.primaryType1Id34, 0)).map(new Func1<BleStatus, Integer>() {
         @Override
         public Integer call(BleStatus command) {
            return toValue(command);
         }

         public Integer toValue(BleStatus command) {
            return CommandCodec.readValue(command);
         }
      });
   }

   /**
    * Same as readPitchAngle with a different code.
    */
   public Observable<Integer> readRollAngle() {
      return this.sendCommand(new BleStatus(ModeCatalog.ModeCodes.primaryType1Id35, 0)).map(new Func1<BleStatus, Integer>() {
         @Override
         public Integer call(BleStatus command) {
            return toValue(command);
         }

         public Integer toValue(BleStatus command) {
            return CommandCodec.readValue(command);
         }
      });
   }

   /**
    * Same as readPitchAngle with a different code.
    */
   public Observable<Integer> readYawAngle() {
      return this.sendCommand(new BleStatus(ModeCatalog.ModeCodes.primaryType1Id36, 0)).map(new Func1<BleStatus, Integer>() {
         @Override
         public Integer call(BleStatus command) {
            return toValue(command);
         }

         public Integer toValue(BleStatus command) {
            return CommandCodec.readValue(command);
         }
      });
   }

   /**
    * The order is enable, clear position register, move time, pitch, yaw, roll, then start. Each
    * step subscribes only after the previous one emits. The boolean of each step is not inspected,
    * so only an error stops the chain.
    */
   public Observable<Boolean> setupStabilizer(final int pitch, final int yaw, final int roll, final int moveTime) {
      return this.enableStabilizer().flatMap(new Func1<Boolean, Observable<Boolean>>() {
         @Override
         public Observable<Boolean> call(Boolean ack) {
            return step(ack);
         }

         public Observable<Boolean> step(Boolean ack) {
            return StabilizerController.this.clearPositionRegister();
         }
      }).flatMap(new Func1<Boolean, Observable<Boolean>>() {
         @Override
         public Observable<Boolean> call(Boolean ack) {
            return step(ack);
         }

         public Observable<Boolean> step(Boolean ack) {
            return StabilizerController.this.setMoveTime(moveTime);
         }
      }).flatMap(new Func1<Boolean, Observable<Boolean>>() {
         @Override
         public Observable<Boolean> call(Boolean ack) {
            return step(ack);
         }

         public Observable<Boolean> step(Boolean ack) {
            return StabilizerController.this.setPitchAngle(pitch);
         }
      }).flatMap(new Func1<Boolean, Observable<Boolean>>() {
         @Override
         public Observable<Boolean> call(Boolean ack) {
            return step(ack);
         }

         public Observable<Boolean> step(Boolean ack) {
            return StabilizerController.this.setYawAngle(yaw);
         }
      }).flatMap(new Func1<Boolean, Observable<Boolean>>() {
         @Override
         public Observable<Boolean> call(Boolean ack) {
            return step(ack);
         }

         public Observable<Boolean> step(Boolean ack) {
            return StabilizerController.this.setRollAngle(roll);
         }
      }).flatMap(new Func1<Boolean, Observable<Boolean>>() {
         @Override
         public Observable<Boolean> call(Boolean ack) {
            return step(ack);
         }

         public Observable<Boolean> step(Boolean ack) {
            return StabilizerController.this.startPositionController();
         }
      }).take(1);
   }

   /**
    * Sends value 1 and emits whether the echoed reply matched.
    */
   public Observable<Boolean> enableStabilizer() {
      return this.sendCommandAck(new BleStatus(ModeCatalog.ModeCodes.tertiaryType1Id48, 1)).doOnNext(new Action1<Boolean>() {
         @Override
         public void call(Boolean aBoolean) {
            logEnable(aBoolean);
         }

         public void logEnable(Boolean aBoolean) {
            DebugLog.debug("Stabilizer", "开启使能!");
         }
      });
   }

   // The move time is split into a high and a low 16-bit register.
   public Observable<Boolean> setMoveTime(final int moveTime) {
      // Example: moveTime 70000 sends 70000 >>> 16 = 1 as the high part and 70000 & 65535 = 4464
      // as the low part. The result is true only if both commands come back.
      return this.sendPairAndVerify(new BleStatus(ModeCatalog.ModeCodes.tertiaryType1Id55, moveTime >>> 16), new BleStatus(ModeCatalog.ModeCodes.tertiaryType1Id54, 65535 & moveTime)).doOnNext(new Action1<Boolean>() {
         @Override
         public void call(Boolean isPairMatches) {
            logMoveTime(isPairMatches);
         }

         public void logMoveTime(Boolean isPairMatches) {
            DebugLog.debug("Stabilizer", "设置移动时间 " + moveTime + "ms");
         }
      });
   }

   /**
    * Angles are sent scaled by 100, so 30 becomes 3000 and -12 becomes -1200. Roll and yaw below
    * use the same scaling.
    */
   public Observable<Boolean> setPitchAngle(int angle) {
      return this.sendCommandAck(new BleStatus(ModeCatalog.ModeCodes.tertiaryType1Id51, angle * 100));
   }

   public Observable<Boolean> setRollAngle(int angle) {
      return this.sendCommandAck(new BleStatus(ModeCatalog.ModeCodes.tertiaryType1Id52, angle * 100));
   }

   public Observable<Boolean> setYawAngle(int angle) {
      return this.sendCommandAck(new BleStatus(ModeCatalog.ModeCodes.tertiaryType1Id53, angle * 100)).doOnNext(new Action1<Boolean>() {
         @Override
         public void call(Boolean isMatches) {
            logYaw(isMatches);
         }

         public void logYaw(Boolean isMatches) {
            DebugLog.debug("Stabilizer", "设置 Yaw 角度");
         }
      });
   }

   /**
    * Sends value 1 on the code that clearPositionRegister sets to 0. The log line runs whatever
    * the ack value is.
    */
   public Observable<Boolean> startPositionController() {
      return this.sendCommandAck(new BleStatus(ModeCatalog.ModeCodes.tertiaryType1Id49, 1)).doOnNext(new Action1<Boolean>() {
         @Override
         public void call(Boolean aBoolean) {
            logStart(aBoolean);
         }

         public void logStart(Boolean aBoolean) {
            DebugLog.debug("Stabilizer", "启动位置定点控制器!");
         }
      });
   }

   /**
    * Each setter replaces the previous listener. Passing null turns that event off, since dispatch
    * checks for null.
    */
   public void setShootListener(ShootListener shootListener) {
      this.shootListener = shootListener;
   }

   public void setDoubleShootListener(DoubleShootListener doubleShootListener) {
      this.doubleShootListener = doubleShootListener;
   }

   public void setPressFnListener(PressFnListener pressFnListener) {
      this.pressFnListener = pressFnListener;
   }

   public void setLongPressFnListener(LongPressFnListener longPressFnListener) {
      this.longPressFnListener = longPressFnListener;
   }

   public void setPressLeverListener(LifecycleListener pressLeverListener) {
      this.pressLeverListener = pressLeverListener;
   }

   public void setLongPressLeverListener(LongPressLeverListener longPressLeverListener) {
      this.longPressLeverListener = longPressLeverListener;
   }

   public void setRotationListener(LifecycleCallback rotationListener) {
      this.rotationListener = rotationListener;
   }
}
