/*
 * Serializable description of a project shown in the file grids: name, preview address, creation
 * time, status, id, path, thumbnail, type and pixel size. Because it is Serializable it can travel
 * as an Intent extra, as CloudProjectsFragment does under the "project" key.
 */
package com.gardavio.unitylib.model;

import java.io.Serializable;

public class ProjectInfo implements Serializable {

    /**
     * 名称
     */
    private String name;

    /**
     * 预览图地址
     */
    private String previewUrl;

    /**
     * 创建时间
     */
    private String createTime;

    /**
     * 状态标志
     */
    private int status;

    /**
     * Kept as a string; LocalGameFragment passes it to WepanoInterface.onPanoItemClick when an
     * item is tapped.
     */
    private String id;

    /**
     * 拍摄路径
     */
    private String path;

    /**
     * 缩略图路径
     */
    private String thumbnail;

    private int type;

    private int height;
    private int width;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * CloudProjectsFragment compares this name with the returned "id" extra when it removes a
     * project, and joins it with the thumbnail for the pano click.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
