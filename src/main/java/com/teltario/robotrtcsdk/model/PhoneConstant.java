/*
 * String constants for request kinds, payload keys (callee, caller, room name, extra) and the
 * missed and hung-up call values.
 */
package com.teltario.robotrtcsdk.model;

public class PhoneConstant {
    private final static String TAG = "PhoneConstant";

    public static final String GCM_EVENT_REQUEST = "gcm_event_request";
    public static final String AUDIO_CONVERSATION_REQUEST = "audio_conversation_request";

    public static final String CALLEE = "callee";
    public static final String CALLER = "caller";
    public static final String ROOM_NAME = "room_name";
    public static final String EXTRA = "extra";

    public static final String MISSING_CALL = "missing_call";
    public static final String HANGUP_CALL = "hangup_call";
}
