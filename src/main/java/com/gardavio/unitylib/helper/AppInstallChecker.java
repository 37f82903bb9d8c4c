package com.gardavio.unitylib.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.gardavio.unitylib.model.PanoInfo;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Facts about the device and installed apps, and small conversions the screens share.
 */
public class AppInstallChecker {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * The display's short side in pixels, the width when upright, whatever the rotation.
     */
    public static int getDeviceWidth(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return Math.min(size.x, size.y);
    }

    /**
     * The width the app is shown in now, in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static boolean hasGyroscope(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The installed version's name, "" when the package is missing.
     */
    public static String getVersionName(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Letters and digits, between minLength and maxLength long.
     */
    public static String randomString(int minLength, int maxLength) {
        int length = minLength + random.nextInt(maxLength - minLength + 1);
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return s.toString();
    }

    /**
     * The time to the millisecond, for file names.
     */
    public static String createTimeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * Seconds as "mm:ss".
     */
    public static String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A file name for the url's cache copy: the hex MD5 of the url.
     */
    public static String toFileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the object has no such key; a key holding null is there.
     */
    public static boolean isMissing(JSONObject json, String key) {
        return !json.has(key);
    }

    /**
     * True when the key is missing or holds null.
     */
    public static boolean isNull(JSONObject json, String key) {
        return json.isNull(key);
    }

    public static String[] getPaths(List<PanoInfo> panos) {
        String[] paths = new String[panos.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = panos.get(i).getPath();
        }
        return paths;
    }

    /**
     * When the file was last changed.
     */
    public static Date getFileDate(String path) {
        return new Date(new File(path).lastModified());
    }

    /**
     * Sorts the list in place, newest first, and returns it.
     */
    public static List<PanoInfo> sortByDate(List<PanoInfo> panos) {
        Collections.sort(panos, new Comparator<PanoInfo>() {
            @Override
            public int compare(PanoInfo a, PanoInfo b) {
                return b.getCreateDate().compareTo(a.getCreateDate());
            }
        });
        return panos;
    }
}
