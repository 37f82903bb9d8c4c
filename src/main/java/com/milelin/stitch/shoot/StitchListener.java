/*
 * Declares no methods, and StitchExecutor passes instances through to SticherNative.
 */
package com.milelin.stitch.shoot;

public interface StitchListener {
}
