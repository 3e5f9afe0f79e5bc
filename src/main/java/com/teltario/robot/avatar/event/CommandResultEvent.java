package com.teltario.robot.avatar.event;

/**
 * EventBus event: the robot's answer to a walkie-talkie command (the push attachment JSON: cmd_type, output_text, cmd, event_uuid, event_serial).
 */
public class CommandResultEvent {
    private final String payload;

    public CommandResultEvent(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
