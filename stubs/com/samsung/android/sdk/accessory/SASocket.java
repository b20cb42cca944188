// Stand-in for the Samsung accessory SDK's SASocket (Samsung accessory framework not available): the
// phone end of a connection; what it sends reaches the stand-in watch (SAPeerAgent).
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private SAPeerAgent peer;

    protected SASocket(String name) {
    }

    void attach(SAPeerAgent peer) {
        this.peer = peer;
        peer.socket = this;
    }

    public boolean isConnected() {
        return peer != null;
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (peer == null) throw new IOException("not connected");
        peer.receive(data);
    }

    public void close() {
        if (peer != null) peer.socket = null;
        peer = null;
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
