// Stand-in for the Samsung accessory SDK's SAAgent (Samsung accessory framework not available): a
// Service that, when a stand-in watch (SAPeerAgent) connects and the app accepts, makes the app's
// socket class and ties it to that watch. Finding peers reports that no watch is connected.
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

public abstract class SAAgent extends Service {
    public static final int PEER_AGENT_FOUND = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1;
    public static final int FINDPEER_SERVICE_NOT_FOUND = 2;
    public static final int PEER_AGENT_AVAILABLE = 0;
    public static final int PEER_AGENT_UNAVAILABLE = 1;
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1;
    public static final int CONNECTION_DUPLICATE_REQUEST = 2;
    public static final int CONNECTION_FAILURE_NETWORK = 3;

    private final Class<? extends SASocket> socketClass;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    protected void findPeerAgents() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFindPeerAgentsResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
            }
        });
    }

    protected void requestServiceConnection(SAPeerAgent peer) {
        connect(peer);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peer) {
        connect(peer);
    }

    private void connect(SAPeerAgent peer) {
        if (peer.socket != null) {
            onServiceConnectionResponse(peer, null, CONNECTION_ALREADY_EXIST);
            return;
        }
        try {
            SASocket socket = socketClass.newInstance();
            socket.attach(peer);
            onServiceConnectionResponse(peer, socket, CONNECTION_SUCCESS);
        } catch (InstantiationException | IllegalAccessException e) {
            onError(peer, e.toString(), CONNECTION_FAILURE_NETWORK);
        }
    }

    protected void onError(SAPeerAgent peer, String errorMessage, int errorCode) {
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peers, int result) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peers, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peer) {
        acceptServiceConnectionRequest(peer);
    }

    protected void onServiceConnectionResponse(SAPeerAgent peer, SASocket socket, int result) {
    }
}
