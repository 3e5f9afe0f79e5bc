/*
 * Holds one notification-center entry as plain mutable fields, read by the list adapter to draw
 * either a section header or a notification row.
 */
package com.teltario.robot.avatar.notificationcenter;

public class NotificationItem {
    /**
     * A null id marks the entry as a section header rather than a notification.
     */
    private String notificationId;
    private String title;
    private String content;
    private int type;
    /**
     * Compared case-insensitively against event names to pick the row's photo, button and done
     * label.
     */
    private String typeName;
    /**
     * Milliseconds since the epoch; the adapter formats it into separate date and time texts.
     */
    private long timestamp;
    private boolean read;
    private String tag;
    /**
     * JSON text holding a caller id or a promotion URL, depending on the event type.
     */
    private String extra;
    /**
     * Shown as a done label only for reminder to-do entries.
     */
    private boolean done;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String id) {
        this.notificationId = id;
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

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean isRead) {
        this.read = isRead;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
