package com.teltario.robot.avatar.event;

/**
 * EventBus event: a change in the stored notifications ("createNotification", "cancelNotification", "setIsReadAndReply", "deleteSelectItem" or a push category).
 */
public class NotificationEvent {
    private final String payload;

    public NotificationEvent(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public String getAction() {
        return payload;
    }
}
