package com.teltario.robot.avatar.event;

/**
 * EventBus event: the robot's answer to a state query, with the state it reported.
 */
public class RobotStateEvent {
    private final String state;

    public RobotStateEvent(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
