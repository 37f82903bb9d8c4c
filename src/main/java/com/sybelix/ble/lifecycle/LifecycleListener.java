/*
 * Declares onStart and onStop hooks that a listener implements to follow lifecycle changes.
 */
package com.sybelix.ble.lifecycle;

public interface LifecycleListener {

    void onStart();

    void onStop();
}
