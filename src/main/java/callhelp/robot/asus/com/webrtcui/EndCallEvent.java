package callhelp.robot.asus.com.webrtcui;

/**
 * EventBus event asking a call screen to end its call.
 */
public class EndCallEvent {
}
