package cn.m4399.operate;

/**
 * Statistics events by number, written to the log.
 */
public class EventReporter {

    public static void report(int event) {
        report(event, "");
    }

    public static void report(int event, String param) {
        Logger.info("event %d: %s", event, param);
    }
}
