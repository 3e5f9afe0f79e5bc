package com.teltario.robot.avatar.event;

/**
 * EventBus event: the robot's battery information changed on the server ("update").
 */
public class BatteryEvent {
    private final String from;

    public BatteryEvent(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }
}
