package com.teltario.robot.avatar.event;

/**
 * EventBus event: a parental-control push arrived; the state is its RobotEvent category name.
 */
public class ParentalControlEvent {
    private final String state;

    public ParentalControlEvent(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
