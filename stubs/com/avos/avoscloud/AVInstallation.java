package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the LeanCloud installation: this device's installation id is made once and kept
 * in the app's preferences. There is no server, so saving stores nothing more.
 */
public class AVInstallation {
    private static AVInstallation current;
    private final String id;

    private AVInstallation(String id) {
        this.id = id;
    }

    /** The installation of this device. Needs y.a(context, ...) first. */
    public static synchronized AVInstallation a() {
        if (current == null) {
            SharedPreferences prefs = y.a.getSharedPreferences("avoscloud_installation", Context.MODE_PRIVATE);
            String id = prefs.getString("installationId", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("installationId", id).apply();
            }
            current = new AVInstallation(id);
        }
        return current;
    }

    /** Saves the installation: it is already kept on the device, so the callback gets success. */
    public void a(cj callback) {
        callback.b(null);
    }

    /** The installation id. */
    public String b() {
        return id;
    }
}
