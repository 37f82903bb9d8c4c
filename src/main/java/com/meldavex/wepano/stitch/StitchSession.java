/*
 * Holds one stitching job: where the captured images and their metadata are read, where the
 * panorama, its meta file and thumbnail are written, and the flags the stitchers read; the
 * stitchers set failed. create derives every path from the name, with inputs under
 * FileHelper.getSessionDir and outputs under FileHelper.getOutputDir.
 */
package com.meldavex.wepano.stitch;

import com.meldavex.wepano.core.projection.ProjectionType;

import java.io.File;
import java.io.Serializable;

public class StitchSession implements Serializable {
    public String sessionName;
    public String panoramaPath;
    public String metaPath;
    public String sessionDir;
    public String thumbnailPath;
    public String sessionMetaPath;
    public String gyroMetaPath;
    public ProjectionType captureType;
    public boolean isRound;
    /**
     * create leaves yawAngles, pitchAngles and imagePaths null.
     */
    public float[] yawAngles;
    public float[] pitchAngles;
    public String[] imagePaths;
    public boolean failed;
    public boolean portrait;

    public static StitchSession create(String name, ProjectionType type) {
        return create(name, type, "");
    }

    public static StitchSession create(String name, ProjectionType type, String extra) {
        File dir = FileHelper.getSessionDir(name);
        StitchSession session = new StitchSession();
        session.sessionName = name;
        session.captureType = type;
        session.sessionDir = dir.getAbsolutePath();
        session.sessionMetaPath = FileHelper.pathOf(dir, "session.meta");
        // extra only changes the gyroscope file name: "_2" gives gyroscopes_2.meta.
        session.gyroMetaPath = FileHelper.pathOf(dir, "gyroscopes" + extra + ".meta");
        session.panoramaPath = FileHelper.pathOf(FileHelper.getOutputDir(), name + ".jpg");
        session.metaPath = FileHelper.pathOf(FileHelper.getOutputDir(), name + ".meta");
        // No separator before thumb: name pano gives panothumb.jpg.
        session.thumbnailPath = FileHelper.pathOf(FileHelper.getOutputDir(), name + "thumb.jpg");
        return session;
    }
}
