/*
 * Event object recording whether GATT service discovery succeeded.
 */
package cn.evvinix.run.heartrate.model;

public class DiscoveryEvent {
    boolean success;

    public DiscoveryEvent(boolean flag){
        success = flag;
    }
}
