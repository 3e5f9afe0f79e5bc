package com.teltario.robot.avatar.event;

/**
 * EventBus event: the robot has not finished its first-run setup (OOBE).
 */
public class TutorialIncompleteEvent {
    private final String payload;

    public TutorialIncompleteEvent(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
