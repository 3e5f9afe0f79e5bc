package callhelp.robot.asus.com.webrtcui;

/**
 * Posted on EventBus when a call screen has ended its call.
 */
public class HangupEvent {
}
