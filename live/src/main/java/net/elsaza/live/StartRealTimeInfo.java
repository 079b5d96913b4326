package net.elsaza.live;

/**
 * Sent when a following query has delivered its history and starts on new events.
 */
public class StartRealTimeInfo extends ControlEvent {
    public StartRealTimeInfo() {
        super("startRealTime", null);
    }
}
