package com.teltario.robot.avatar.event;

/**
 * EventBus event: the robot's answer to a go-charge request ("low_battery", "ischarging",
 * "isbusy", "gocharge_end", ...).
 */
public class ChargeEvent {
    private final String from;

    public ChargeEvent(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }
}
