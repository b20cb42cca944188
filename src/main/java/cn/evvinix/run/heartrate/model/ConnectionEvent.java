/*
 * Event object telling listeners whether the Bluetooth link is now connected.
 */
package cn.evvinix.run.heartrate.model;

public class ConnectionEvent {
    public ConnectionEvent(boolean flag) {
        connected = flag;
    }

    public boolean connected;
}
