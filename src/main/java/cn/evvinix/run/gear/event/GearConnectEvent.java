/*
 * Event object carrying whether the Gear link is connected, held in a public mutable field.
 */
package cn.evvinix.run.gear.event;

public class GearConnectEvent {
    public boolean isConnected;

    public GearConnectEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
