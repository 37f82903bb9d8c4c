package com.google.android.apps.lightcycle.panorama;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.meldavex.wepano.core.util.IntCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the LightCycle panorama stitcher's native library: a plain stitcher in Java. The
 * session's photos (its JPEG files in shot order, "0.jpg", "1.jpg", ...) are drawn, upright and
 * without blending, on an equirectangular panorama where their orientations point, and the
 * panorama is written as one JPEG. An orientation is a row-major rotation matrix from the camera
 * to the world (x east, y north, z up), the camera looking along its -z axis. A horizontal capture
 * keeps only the band of rows that its photos cover.
 */
public class LightCycleNative {
    private static boolean large;
    private static String captureDir;
    private static float captureViewAngle;
    private static boolean horizontal;
    private static String outputPath;
    private static final List<float[]> rotations = new ArrayList<>();
    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static int lastSessionId;

    private static class Session {
        String dir;
        float viewAngle;
        boolean horizontal;
        String outputPath;
        List<float[]> rotations;
        IntCallback progress;
    }

    /** Sets the photos' frame size and field of view; the photos are read from their files. */
    public static void a(int width, int height, float viewAngle, boolean unused) {
        captureViewAngle = viewAngle;
    }

    /** Panoramas 4096 pixels wide instead of 2048. */
    public static void SetOutputResolutionLarge() {
        large = true;
    }

    public static void SetAppVersion(String version) {
    }

    /** Starts a horizontal capture whose photos are in dir, each viewAngle degrees wide. */
    public static void ResetForHorizontalCapture(String dir, float viewAngle) {
        reset(dir, viewAngle, true);
    }

    /** Starts a full-sphere capture whose photos are in dir, each viewAngle degrees wide. */
    public static void ResetForPhotoSphereCapture(String dir, float viewAngle) {
        reset(dir, viewAngle, false);
    }

    private static void reset(String dir, float viewAngle, boolean isHorizontal) {
        captureDir = dir;
        captureViewAngle = viewAngle;
        horizontal = isHorizontal;
        rotations.clear();
    }

    /** Forgets the orientations added so far. */
    public static void ResetTargets() {
        rotations.clear();
    }

    /** Adds the orientation of the capture's next photo. */
    public static void AddImage(float[] rotation) {
        rotations.add(rotation.clone());
    }

    /** The photo is placed by its orientation alone. */
    public static void AlignNextImage() {
    }

    /** Ends the capture; its panorama is to be written to panoramaPath. */
    public static void FinishCapture(boolean unused, String panoramaPath, String previewPath, int previewSize) {
        outputPath = panoramaPath;
    }

    /** Makes a stitching session of the finished capture and returns its id. */
    public static synchronized int CreateNewStitchingSession() {
        Session session = new Session();
        session.dir = captureDir;
        session.viewAngle = captureViewAngle;
        session.horizontal = horizontal;
        session.outputPath = outputPath;
        session.rotations = new ArrayList<>(rotations);
        sessions.put(++lastSessionId, session);
        return lastSessionId;
    }

    /** Sets the callback that gets the session's progress in percent. */
    public static synchronized void a(int sessionId, IntCallback progress) {
        Session session = sessions.get(sessionId);
        if (session != null) {
            session.progress = progress;
        }
    }

    /** Stitches the session into its panorama JPEG. Returns whether the JPEG was written. */
    public static boolean RenderNextSession(int sessionId) {
        Session session;
        synchronized (LightCycleNative.class) {
            session = sessions.remove(sessionId);
        }
        if (session == null || session.dir == null || session.outputPath == null) {
            return false;
        }
        File[] photos = new File(session.dir).listFiles();
        if (photos == null) {
            return false;
        }
        List<File> jpegs = new ArrayList<>();
        for (File photo : photos) {
            if (photo.getName().toLowerCase().endsWith(".jpg")) {
                jpegs.add(photo);
            }
        }
        Collections.sort(jpegs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byShot = Integer.compare(shotNumber(a), shotNumber(b));
                return byShot != 0 ? byShot : a.getName().compareTo(b.getName());
            }
        });
        int count = Math.min(jpegs.size(), session.rotations.size());
        if (count == 0) {
            return false;
        }

        int width = large ? 4096 : 2048;
        int height = width / 2;
        Bitmap panorama = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(panorama);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        float top = height;
        float bottom = 0;
        for (int i = 0; i < count; i++) {
            RectF placed = draw(canvas, paint, jpegs.get(i), session.rotations.get(i), session.viewAngle, width, height);
            if (placed != null) {
                top = Math.min(top, placed.top);
                bottom = Math.max(bottom, placed.bottom);
            }
            report(session, 20 + 75 * (i + 1) / count);
        }
        if (session.horizontal && bottom > top) {
            int from = Math.max(0, (int) top);
            int to = Math.min(height, (int) Math.ceil(bottom));
            Bitmap band = Bitmap.createBitmap(panorama, 0, from, width, to - from);
            panorama.recycle();
            panorama = band;
        }
        try (FileOutputStream out = new FileOutputStream(session.outputPath)) {
            panorama.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            panorama.recycle();
        }
        report(session, 100);
        return true;
    }

    private static int shotNumber(File photo) {
        String name = photo.getName();
        try {
            return Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** Draws the photo where the rotation points it; returns its place, or null if unreadable. */
    private static RectF draw(Canvas canvas, Paint paint, File photo, float[] r, float viewAngle, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        float placedWidth = width * viewAngle / 360f;
        float placedHeight = placedWidth * bounds.outHeight / bounds.outWidth;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= placedWidth) {
            options.inSampleSize *= 2;
        }
        Bitmap image = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        if (image == null) {
            return null;
        }
        // The camera looks along -z: its direction in the world is minus the matrix's third column.
        double x = -r[2], y = -r[5], z = -r[8];
        double yaw = Math.toDegrees(Math.atan2(x, y));
        double pitch = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
        float centerX = (float) ((yaw / 360 + 0.5) * width);
        float centerY = (float) ((0.5 - pitch / 180) * height);
        RectF place = new RectF(centerX - placedWidth / 2, centerY - placedHeight / 2,
                centerX + placedWidth / 2, centerY + placedHeight / 2);
        canvas.drawBitmap(image, null, place, paint);
        // A photo across the panorama's left or right edge continues on the other side.
        if (place.left < 0 || place.right > width) {
            RectF wrapped = new RectF(place);
            wrapped.offset(place.left < 0 ? width : -width, 0);
            canvas.drawBitmap(image, null, wrapped, paint);
        }
        image.recycle();
        return place;
    }

    private static void report(Session session, int percent) {
        if (session.progress != null) {
            session.progress.accept(percent);
        }
    }
}
