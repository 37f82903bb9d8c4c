/*
 * Serializable record for one panorama file: its path, size, file name, creation date, an origId
 * number and a status int, with getters, setters and a toString for logging.
 */
package com.gardavio.unitylib.model;

import java.io.Serializable;
import java.util.Date;

public class PanoInfo implements Serializable {
    private String path;
    private long size;
    private String fileName;
    private Date createDate;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    private long origId;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }


    /**
     * Returns "" instead of null when no name has been set, so callers can concatenate or compare
     * without a null check.
     */
    public String getFileName() {
        return fileName == null ? "" : fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public long getOrigId() {
        return origId;
    }

    public void setOrigId(long origId) {
        this.origId = origId;
    }

    public static int KIND_ONE = 1;
    public static int KIND_TWO = 2;

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Leaves out status; createDate is printed with Date.toString inside quotes, or as null when
     * unset.
     */
    @Override
    public String toString() {
        return "Pano{" +
                "path='" + path + '\'' +
                ", origId=" + origId +
                ", size=" + size +
                ", fileName='" + fileName + '\'' +
                ", createDate='" + createDate + '\'' +
                '}';
    }
}
