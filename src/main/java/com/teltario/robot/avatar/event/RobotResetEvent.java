package com.teltario.robot.avatar.event;

/**
 * EventBus event: a bound robot was reset (the robot's name).
 */
public class RobotResetEvent {
    private final String payload;

    public RobotResetEvent(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
