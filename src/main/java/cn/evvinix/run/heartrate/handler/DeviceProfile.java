/*
 * Factory mapping a device profile name to its heart-rate handler.
 */
package cn.evvinix.run.heartrate.handler;

public class DeviceProfile {

    /**
     * Returns a new handler for "standard" or "mindray" and null for any other name, so callers
     * must check; a null name makes the String switch throw NullPointerException, and a standard
     * handler starts its own thread as soon as it is built.
     */
    public static HeartRateHandler create(String name) {
        HeartRateHandler handler = null;
        switch (name) {
            case "standard":
                handler = new StandardHeartRateHandler();
                break;
            case "mindray":
                handler = new MindrayHeartRateHandler();
                break;
            default:
                break;
        }
        return handler;
    }
}
