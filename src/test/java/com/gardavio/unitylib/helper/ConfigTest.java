/*
 * Checks Config, which is initialised with the application, reached through getInstance, and holds
 * string, int and boolean values.
 */
package com.gardavio.unitylib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void valuesOutliveTheInstanceAndMissingOnesReadEmpty() {
        Config.init(RuntimeEnvironment.getApplication());
        Config.getInstance().putString("token", "t1");
        Config.getInstance().putInt("deviceWidth", 1080);
        Config.getInstance().putBoolean("isLogin", true);

        // A second init before reading checks that the values written earlier survive a fresh
        // instance.
        Config.init(RuntimeEnvironment.getApplication());
        Config config = Config.getInstance();
        assertEquals("t1", config.getString("token"));
        assertEquals(1080, config.getInt("deviceWidth"));
        assertTrue(config.getBoolean("isLogin"));
        // Keys that were never written read as an empty string, zero and false rather than
        // failing.
        assertEquals("", config.getString("authCode"));
        assertEquals(0, config.getInt("planInstallVersion"));
        assertFalse(config.getBoolean("isPlanInstall"));
    }
}
