package com.teltario.robotrtcsdk.event;

/**
 * Posted on EventBus when a push says the call in a room was hung up.
 */
public class HangupEvent {
    private final String mRoomName;

    public HangupEvent(String roomName) {
        mRoomName = roomName;
    }

    public String getRoomName() {
        return mRoomName;
    }
}
