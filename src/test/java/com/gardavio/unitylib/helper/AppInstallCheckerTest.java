/*
 * Unit tests for three static helpers of AppInstallChecker: the JSON key presence checks, date
 * sorting of PanoInfo lists with path extraction, and random alphanumeric string generation.
 */
package com.gardavio.unitylib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardavio.unitylib.model.PanoInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AppInstallCheckerTest {

    @Test
    public void aNullValueIsPresentButNull() throws Exception {
        // The JSON holds an explicit null for title, has no url key, and has a number for type,
        // which covers all three cases. isMissing is false only for keys that appear, while isNull
        // is true both for a JSON null and for an absent key.
        JSONObject json = new JSONObject("{\"title\":null,\"type\":1}");
        assertFalse(AppInstallChecker.isMissing(json, "title"));
        assertTrue(AppInstallChecker.isNull(json, "title"));
        assertTrue(AppInstallChecker.isMissing(json, "url"));
        assertTrue(AppInstallChecker.isNull(json, "url"));
        assertFalse(AppInstallChecker.isMissing(json, "type"));
        assertFalse(AppInstallChecker.isNull(json, "type"));
    }

    @Test
    public void sortsNewestFirst() {
        List<PanoInfo> panos = new ArrayList<>();
        // The times are given out of order so the sort has to move items: 2000, 3000, 1000 should
        // come back as 3000, 2000, 1000. Each path carries its time, so the joined paths show the
        // order.
        for (long time : new long[]{2000, 3000, 1000}) {
            PanoInfo pano = new PanoInfo();
            pano.setPath("/p" + time);
            pano.setCreateDate(new Date(time));
            panos.add(pano);
        }
        String[] paths = AppInstallChecker.getPaths(AppInstallChecker.sortByDate(panos));
        assertEquals("/p3000 /p2000 /p1000", String.join(" ", paths));
    }

    @Test
    public void temporaryPasswordsKeepTheRegisterLengthRule() {
        // Two hundred draws give a spread of lengths and characters. Each draw must be 6 to 20
        // ASCII letters or digits, and a failing password becomes the assertion message.
        for (int i = 0; i < 200; i++) {
            String password = AppInstallChecker.randomString(6, 20);
            assertTrue(password, password.matches("[A-Za-z0-9]{6,20}"));
        }
    }
}
