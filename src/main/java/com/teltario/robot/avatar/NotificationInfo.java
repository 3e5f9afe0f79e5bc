/*
 * Holds one notification's values, set once in the constructor. Only uri, through setUri, and the
 * four public fields can change afterwards. Three public fields start as copies of constructor
 * values: url of content, jsonContent of extra and jsonData of attachment. Reassigning one of them
 * does not change what the getters return. getField parses the attachment JSON afresh on every
 * call.
 */
package com.teltario.robot.avatar;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification of a robot: what the push carried and, once stored, the row of
 * notification_center it lives in. The id is a NotificationHelper.RobotEvent code, which is also
 * the notification's icon.
 */
public class NotificationInfo {
    private final String title;
    private final String content;
    private final int notificationId;
    private final int type;
    private final String category;
    private final String packageName;
    private final String className;
    private final String extra;
    private final String robotUid;
    private final String robotName;
    private final String callerCusId;
    private final String attachment;
    private final long timestamp;
    /**
     * Null until setUri is called.
     */
    private Uri uri;

    public boolean isAdminCaller;
    public String url;
    public String jsonContent;
    public String jsonData;

    public NotificationInfo(String title, String content, int notificationId, int type, String category,
                            String packageName, String className, String extra, String robotUid,
                            String robotName, String callerCusId, boolean isAdminCaller,
                            String attachment, long timestamp) {
        this.title = title;
        this.content = content;
        this.notificationId = notificationId;
        this.type = type;
        this.category = category;
        this.packageName = packageName;
        this.className = className;
        this.extra = extra;
        this.robotUid = robotUid;
        this.robotName = robotName;
        this.callerCusId = callerCusId;
        this.isAdminCaller = isAdminCaller;
        this.attachment = attachment;
        this.timestamp = timestamp;
        // The public fields copy references to immutable strings, so assigning a new url later
        // leaves getContent unchanged.
        this.url = content;
        this.jsonContent = extra;
        this.jsonData = attachment;
    }

    public String getTitle() { return title; }
    public String getContent() { return content; }
    public int getNotificationId() { return notificationId; }
    public int getIconId() { return notificationId; }
    public int getType() { return type; }
    public String getCategory() { return category; }
    public String getPackageName() { return packageName; }
    public String getClassName() { return className; }
    public String getExtra() { return extra; }
    public String getRobotUid() { return robotUid; }
    public String getRobotName() { return robotName; }
    public String getCallerCusId() { return callerCusId; }
    public String getAttachment() { return attachment; }
    /**
     * Returns attachment, the same value as getAttachment, and not the public jsonData field.
     */
    public String getJsonBody() { return attachment; }
    public long getTimestamp() { return timestamp; }
    public Uri getUri() { return uri; }

    /**
     * Returns this so that it can be chained after construction.
     */
    public NotificationInfo setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /** The value of a key of the attachment JSON, or null. */
    public Object getField(String key) {
        try {
            // Each call builds a new JSONObject, so reading several keys parses the attachment
            // several times. A null or malformed attachment falls into the catch and returns null,
            // just as a missing key does. opt returns the raw value, such as an Integer or a
            // nested JSONObject, not a string.
            return new JSONObject(attachment).opt(key);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String toDebugString() {
        // Null fields print as "null", so this works before setUri has been called.
        return category + " [" + robotName + "/" + robotUid + "] " + title + ": " + content + " " + attachment + " @" + timestamp + " " + uri;
    }
}
