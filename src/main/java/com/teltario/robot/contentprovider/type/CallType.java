/*
 * Call-log direction codes; MISSED_CALL's 2 is what the unread missed-call count matches in type.
 */
package com.teltario.robot.contentprovider.type;

public enum  CallType {

    OUTGOING_CALL (0),
    INCOMING_CALL(1),
    MISSED_CALL(2);

    private int code;

    CallType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
