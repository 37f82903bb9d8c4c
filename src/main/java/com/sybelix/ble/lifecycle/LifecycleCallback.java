/*
 * Declares onStart and onStop hooks for start and stop notifications.
 */
package com.sybelix.ble.lifecycle;

public interface LifecycleCallback {

    void onStart();

    void onStop();
}
