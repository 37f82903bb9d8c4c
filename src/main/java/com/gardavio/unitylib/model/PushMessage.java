/*
 * Row type for a "push" table mapped through the xUtils @Table and @Column annotations, holding
 * one received push notification. fromJson builds a message from a push JSON object. It copies
 * only the keys that AppInstallChecker.isMissing reports as present, then stamps the receive time
 * and an empty image source. The id key column has no setter here and fromJson does not set it, so
 * it stays 0 in a parsed message.
 */
package com.gardavio.unitylib.model;

import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.xlib.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "push")
public class PushMessage {

    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "title")
    private String title;
    @Column(name = "content")
    private String content;
    @Column(name = "pushTitle")
    private String pushTitle;
    @Column(name = "pushContent")
    private String pushContent;
    @Column(name = "url")
    private String url;
    @Column(name = "action")
    private String action;
    /**
     * Holds milliseconds since the epoch as decimal text, written by fromJson from
     * System.currentTimeMillis().
     */
    @Column(name = "date")
    private String date;
    @Column(name = "imgSrc")
    private String imgSrc;

    @Column(name = "type")
    private int type;


    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPushTitle(String pushTitle) {
        this.pushTitle = pushTitle;
    }

    public String getPushContent() {
        return pushContent;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Includes every column, for logging.
     */
    @Override
    public String toString() {
        return "Push{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", pushTitle='" + pushTitle + '\'' +
                ", pushContent='" + pushContent + '\'' +
                ", url='" + url + '\'' +
                ", action='" + action + '\'' +
                ", date='" + date + '\'' +
                ", imgSrc='" + imgSrc + '\'' +
                ", type=" + type +
                '}';
    }

    /**
     * Fields come from top-level keys, except action, which is read from the nested "data" object.
     * content falls back to "alert" when "content" is absent, so {"alert":"hi"} gives the content
     * "hi". A JSONException, for example when "data" is not an object or "type" is not numeric,
     * stops parsing at that key, and the message is still returned with the fields set so far.
     */
    public static PushMessage fromJson(JSONObject json) {
        PushMessage message = new PushMessage();
        try {
            if (!AppInstallChecker.isMissing(json, "title")) {
                message.setTitle(json.getString("title"));
            }
            if (!AppInstallChecker.isMissing(json, "content")) {
                message.setContent(json.getString("content"));
            } else {
                if (!AppInstallChecker.isMissing(json, "alert")) {
                    message.setContent(json.getString("alert"));
                }
            }
            if (!AppInstallChecker.isMissing(json, "pushTitle")) {
                message.setPushTitle(json.getString("pushTitle"));
            }
            if (!AppInstallChecker.isMissing(json, "pushContent")) {
                message.setPushContent(json.getString("pushContent"));
            }
            if (!AppInstallChecker.isMissing(json, "url")) {
                message.setUrl(json.getString("url"));
            }
            if (!AppInstallChecker.isMissing(json, "data")) {
                JSONObject data = json.getJSONObject("data");
                if (!AppInstallChecker.isMissing(data, "action")) {
                    message.setAction(data.getString("action"));
                }
            }
            if (!AppInstallChecker.isMissing(json, "type")) {
                message.setType(json.getInt("type"));
            }

            // Set only after every key has been read, so a parse that throws leaves date and
            // imgSrc null.
            message.setDate("" + System.currentTimeMillis());
            message.setImgSrc("");
        } catch (JSONException e) {
            Logger.error("Push json 解析异常", e);
        }
        return message;
    }

}
