/*
 * Event object wrapping one string payload to send, kept in a public mutable field.
 */
package cn.evvinix.run.gear.event;

public class SendMsgEvent {
    public String data;

    public SendMsgEvent(String data) {
        this.data = data;
    }
}
