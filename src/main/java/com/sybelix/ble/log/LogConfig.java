/*
 * Holds the switch DebugLog reads; it defaults to false, so logging is off until code in this
 * package sets it.
 */
package com.sybelix.ble.log;

/**
 * Log config
 */
public class LogConfig {

    protected static boolean enabled;

    private static final LogConfig instance = new LogConfig();

}
