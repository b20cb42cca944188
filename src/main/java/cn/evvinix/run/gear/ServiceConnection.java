/*
 * An SASocket subclass that the SDK creates for each accepted connection. It logs received data,
 * errors and connection loss, and forwards each of them unchanged to a single ServiceListener.
 * Until setServiceListener is called, these events are only logged and then dropped.
 */
package cn.evvinix.run.gear;

import android.util.Log;

import com.samsung.android.sdk.accessory.SASocket;

/**
 * accept service connection to create an instance of this class.
 */
public class ServiceConnection extends SASocket {
    private static final String TAG = "ServiceConnection";
    /**
     * Only one listener is held, and setting a new one replaces the old. A null value turns
     * forwarding off.
     */
    private ServiceListener mServiceListener;

    public ServiceConnection() {
        super(ServiceConnection.class.getName());
    }

    @Override
    public void onError(int channelId, String errorMessage, int errorCode) {
        Log.d(TAG, "onError() called with: channelId = [" + channelId + "], errorMessage = [" + errorMessage + "], errorCode = [" + errorCode + "]");
        if(mServiceListener!=null){
            mServiceListener.onError(channelId,errorMessage,errorCode);
        }
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
        String message = new String(data);
        Log.d(TAG,"onReceive: channelId = "+channelId);
        Log.d(TAG,"onReceive: "+message);
        if(mServiceListener != null) {
            mServiceListener.onReceive(channelId,data);
        }

    }

    @Override
    protected void onServiceConnectionLost(int reason) {
        Log.d(TAG, "onServiceConnectionLost() called with: reason = [" + reason + "]");
        if(mServiceListener != null) {
            mServiceListener.onServiceConnectionLost(reason);
        }
    }

    /**
     * ProviderService calls this as soon as a connection succeeds, so its handlers receive socket
     * events.
     */
    public void setServiceListener(ServiceListener serviceListener){
        mServiceListener = serviceListener;
    }
    /**
     * Listener for receiving events from a service peer agent.
     */
    public interface ServiceListener{
        void onReceive(int channelId,byte[] data);
        void onServiceConnectionLost(int reason);
        void onError(int channelId, String errorMessage, int error);
    }
}
