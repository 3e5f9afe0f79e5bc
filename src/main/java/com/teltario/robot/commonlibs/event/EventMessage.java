package com.teltario.robot.commonlibs.event;

/**
 * An EventBus message naming the part of the app (for example "homecam" or "videophone") it is
 * meant for.
 */
public class EventMessage {
    private final String source;

    public EventMessage(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
