/*
 * Runs one BLE device through an RxAndroidBle connection Observable. connect subscribes to that
 * Observable only when the device reports DISCONNECTED and keeps the Subscription, and disconnect
 * ends it. readCharacteristic and enableNotifications rely on that Subscription and log the bytes
 * they receive as hex. writeAndListen sets up a notification, writes, and emits the notification
 * values, while the state queries go straight to the device.
 */
package com.c.ble;

import android.util.Log;

import com.sybelix.ble.log.DebugLog;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class BleDeviceConnection {
		
    public Observable<RxBleConnection> connection;
    private Subscription connectionSubscription;
    private RxBleDevice device;
	
	public BleDeviceConnection(RxBleDevice device, Observable<RxBleConnection> connObservable) {
		this.device = device;
		// A null connection Observable fails here with NullPointerException rather than at a later
		// subscribe.
		this.connection = Preconditions.checkNotNull(connObservable);
	}
    
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte is widened to a signed int, so & 0x00FF maps it to 0..255, with no zero
        // padding: 0x0A gives "a ", -1 gives "ff ", and an empty array gives "".
        for(int i : bytes) {
            sb.append( Integer.toHexString(i & 0x00FF) + " ");
        }
        return sb.toString();
    }
    
    public void connect() {
    	// In any state other than DISCONNECTED nothing is subscribed, and any Subscription already
    	// held is kept as it is.
    	if(device.getConnectionState() == RxBleConnectionState.DISCONNECTED) {
    		connectionSubscription = connection.subscribe();
    	}
    }
    
    public void disconnect() {
        // The null check makes a second disconnect a no-op, and clearing the field makes reads
        // throw until connect runs again.
        if(connectionSubscription != null) {
    	   connectionSubscription.unsubscribe();
    	   connectionSubscription = null;
        }
    }
    
    public Observable<byte[]> readCharacteristic(final UUID characteristic) {
    	// Throws at call time unless connect subscribed since the last disconnect, whereas
    	// enableNotifications returns an error Observable instead.
    	Preconditions.checkNotNull(connectionSubscription, "Bluetooth is not connected!");
		// The read is made on each RxBleConnection the connection Observable emits while the
		// returned Observable is subscribed.
		return connection.flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
			@Override
			public Observable<byte[]> call(RxBleConnection conn) {
				return conn.readCharacteristic(characteristic);
			}			
		}).doOnNext(new Action1<byte[]>() {
			@Override
			public void call(byte[] bytes) {
				Log.d("BleDevice", "#ReadResponse1#" + toHex(bytes));
			}			
		});
	}
    
	public Observable<Boolean> isConnected() {
		return observeConnectionState().flatMap(new Func1<RxBleConnectionState, Observable<Boolean>>() {
			@Override
			public Observable<Boolean> call(RxBleConnectionState state) {
				// Only CONNECTED maps to true; every other state maps to false.
				return Observable.just(state == RxBleConnectionState.CONNECTED);
			}			
		});
	}
	
    public Observable<RxBleConnectionState> observeConnectionState() {
        return device.observeConnectionStateChanges();
    }
    
    public Observable<byte[]> enableNotifications(final UUID characteristic) {
    	if(connectionSubscription == null) {
    		return Observable.error(new NullPointerException("Bluetooth is not connected!"));
    	}
    	
		// first(): the notifications ride on the connection without holding it up, so disconnect()
		// still ends it.
		return connection.first().flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
			@Override
			public Observable<byte[]> call(RxBleConnection conn) {
				// setupNotification emits an Observable of values; the inner identity flatMap
				// flattens it into the byte arrays themselves.
				return conn.setupNotification(characteristic).flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
					@Override
					public Observable<byte[]> call(Observable<byte[]> observable) {
						return observable;
					}
				});
			}			
		}).doOnNext(new Action1<byte[]>() {
			@Override
			public void call(byte[] bytes) {
				DebugLog.log("BleDevice", "#NotificationData# " + toHex(bytes));
			}			
		});
    }
    
    public Observable<byte[]> writeAndListen(final UUID uuid, final UUID notificationUuid, final byte[] data) {
    	return connection.flatMap(new Func1<RxBleConnection, Observable<Observable<byte[]>>>() {
			@Override
			public Observable<Observable<byte[]>> call(RxBleConnection conn) {
        		// The result-selector form of flatMap pairs each notification Observable with the
        		// connection it came from, so the write below runs on that same connection.
        		return conn.setupNotification(notificationUuid);
			}
		}, new Func2<RxBleConnection, Observable<byte[]>, Observable<byte[]>>() {
			@Override
			public Observable<byte[]> call(RxBleConnection conn, Observable<byte[]> notification) {
            	// combineLatest emits only once the write has returned and a notification has
            	// arrived, and then keeps emitting on each later notification. Only b, the
            	// notification bytes, is passed on.
            	return Observable.combineLatest(conn.writeCharacteristic(uuid, data), notification, new Func2<byte[], byte[], byte[]>() {
                    @Override public byte[] call(byte[] a, byte[] b) {
                        return b;
                    }
            	});
			}
    	}).flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
			@Override
			public Observable<byte[]> call(Observable<byte[]> observable) {
				return observable;
			}
		});
    }
}
