package com.teltario.robot.commonlibs.event;

/**
 * The robot moved to another task (push ACTION_DO_MIGRATION). The state names the part of the app
 * whose session must end, so subscribers to EventMessage receive it too.
 */
public class MigrationEvent extends EventMessage {

    public MigrationEvent(String state) {
        super(state);
    }

    public String getState() {
        return getSource();
    }
}
