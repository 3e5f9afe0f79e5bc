package com.teltario.robotrtcsdk;

/**
 * Error handed to PhoneEventListener.OnError. Codes: 2 socket connect or ICE reconnect timeout,
 * 3 camera open failed, 4 unauthorized, 5 the room was hung up before the callee screen showed,
 * 6 ICE connection failed, 7 peer connection error (with its description).
 */
public class RtcError {
    private final int mErrorCode;
    private final String mDescription;

    public RtcError(int errorCode) {
        this(errorCode, null);
    }

    public RtcError(int errorCode, String description) {
        mErrorCode = errorCode;
        mDescription = description;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
