// Stand-in for the Samsung accessory SDK's SAPeerAgent (Samsung accessory framework not available): the
// watch-side app. Besides what the phone app reads, it plays the watch: it asks the phone's agent for a
// connection, sends it messages and keeps what the phone sent.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    private final String appName, peerId;
    private final SAPeerAccessory accessory;
    private final List<String> received = new ArrayList<>();
    SASocket socket;

    public SAPeerAgent(String appName, String peerId, SAPeerAccessory accessory) {
        this.appName = appName;
        this.peerId = peerId;
        this.accessory = accessory;
    }

    public String getAppName() {
        return appName;
    }

    public String getPeerId() {
        return peerId;
    }

    public long getAccessoryId() {
        return accessory.getId();
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    /** The watch asks the phone's agent for a connection, as the framework would pass it on. */
    public void requestConnection(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    /** The watch sends data over the open connection. */
    public void send(int channelId, byte[] data) throws IOException {
        if (socket == null || !socket.isConnected()) throw new IOException("not connected");
        socket.onReceive(channelId, data);
    }

    /** What the phone sent to the watch, in order. */
    public List<String> getReceived() {
        return received;
    }

    void receive(byte[] data) {
        received.add(new String(data));
    }
}
