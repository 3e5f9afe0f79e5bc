package callhelp.robot.asus.com.webrtcui;

/**
 * EventBus event telling that the RTC connection has finished.
 */
public class RtcConnectionFinishEvent {
}
