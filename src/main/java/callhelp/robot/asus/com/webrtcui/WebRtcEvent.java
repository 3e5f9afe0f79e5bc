package callhelp.robot.asus.com.webrtcui;

/**
 * EventBus event carrying an action for the call screens, such as "DELETE_FAMILY_AUTHORITY".
 */
public class WebRtcEvent {
    private final String mAction;

    public WebRtcEvent(String action) {
        mAction = action;
    }

    public String getAction() {
        return mAction;
    }
}
