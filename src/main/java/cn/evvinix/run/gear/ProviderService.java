/*
 * An Android service built on the Samsung Accessory SDK holds the single socket to the watch. It
 * finds watch peers and asks each one for a connection, or accepts a connection the watch
 * requests. Either way, the result arrives in onServiceConnectionResponse, which stores the
 * ServiceConnection socket, points the socket's callbacks back at this service, sets the shared
 * static connection flag and posts GearConnectEvent(true). Outgoing JSON arrives as SendMsgEvent
 * through EventBus and goes out in sendData. Incoming bytes are parsed by their "type" field and
 * reposted on EventBus as typed messages. Losing the connection or a socket error runs
 * closeConnection, which clears the socket and the flag.
 */
package cn.evvinix.run.gear;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.gear.event.GearConnectEvent;
import cn.evvinix.run.gear.event.SendMsgEvent;
import cn.evvinix.run.gear.message.ActivityOptionMsg;
import cn.evvinix.run.gear.message.EmotionMsg;
import cn.evvinix.run.gear.message.GearMessage;
import cn.evvinix.run.gear.message.HeartRateData;
import cn.evvinix.run.utils.LogUtil2;

import com.google.gson.Gson;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于和手表通讯
 */
public class ProviderService extends SAAgent implements ServiceConnection.ServiceListener {

    private static final String TAG = "ProviderService";
    /**
     * Given to the SAAgent constructor so the SDK creates sockets of this class. The cast to
     * ServiceConnection in onServiceConnectionResponse depends on that.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    /**
     * Every outgoing message is written on this channel id. Incoming data is not filtered by
     * channel.
     */
    private static final int HELLOACCESSORY_CHANNEL_ID =833;

    private final IBinder mBinder = new LocalBinder();
    /**
     * The one open socket, or null when nothing is connected. sendData writes through it, and
     * closeConnection closes it and sets it back to null.
     */
    private ServiceConnection mConnectionHandler = null;

    /**
     * A no-argument Handler is bound to the Looper of the thread that builds the service (the main
     * thread for an Android service), so runnables posted here run there.
     */
    Handler mHandler = new Handler();

    /**
     * Static, so GearUtil can read it without a service reference. It is reset to false in
     * onCreate, set true only after a non-null socket is accepted, and cleared only when
     * closeConnection finds a socket to close.
     */
    private static boolean sIsConnected = false;

    /**
     * Lets a bound client in the same process get this service instance directly.
     */
    public class LocalBinder extends Binder {
        public ProviderService getService() {
            return ProviderService.this;
        }
    }

    public ProviderService() {
        super(TAG, SASOCKET_CLASS);
    }

    /**
     * Decodes the bytes with the platform default charset and reads the integer "type". Type 0
     * becomes ActivityOptionMsg, 3 becomes EmotionMsg and 4 becomes HeartRateData. The full JSON
     * is then parsed again by Gson into that class and posted on EventBus for app subscribers.
     */
    private void handleReceivedData(byte[] data){
        LogUtil2.debug(TAG, "thread name = "+Thread.currentThread().getName());
        String receivedString = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(receivedString);
            // Input that is not a JSON object, or has no integer "type", throws JSONException
            // here. That exception is only logged, and the message is dropped.
            int type = jsonObject.getInt("type");
            GearMessage gearMessage = null;
            if(type==0){
                LogUtil2.debug(TAG, "跑步相关操作");
                gearMessage = new Gson().fromJson(receivedString,ActivityOptionMsg.class);
            }else if(type==3){
                LogUtil2.debug(TAG, "互动表情消息");
                gearMessage = new Gson().fromJson(receivedString,EmotionMsg.class);
            }else if (type ==4) {
                LogUtil2.debug(TAG, "心率消息");
                gearMessage = new Gson().fromJson(receivedString, HeartRateData.class);
            }
            // Any other type value leaves gearMessage null, so the message is silently ignored.
            if(gearMessage!=null){
                EventBus.getDefault().post(gearMessage);
            }
        }catch (JSONException e){
            LogUtil2.error(TAG, "error = "+e.getMessage());
        }
    }

    /**
     * @return 连接状态
     */
    public static boolean isConnected(){
       return sIsConnected;
    }

    /**
     * Logs which unsupported-SDK case happened, then stops this service in every case and always
     * returns true.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            LogUtil2.error(TAG, "DEVICE_NOT_SUPPORTED");
            /*
             * Your application can not use Samsung Accessory SDK. You application should work smoothly
             * without using this SDK, or you may want to notify user and close your application gracefully
             * (release resources, stop Service threads, close UI threads, etc.)
             */
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            LogUtil2.error(TAG, "You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            LogUtil2.error(TAG, "You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            LogUtil2.error(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
        }
        stopSelf();
        return true;
    }

    /**
     * 关闭连接
     * @return 是否成功
     */
    public boolean closeConnection() {
        LogUtil2.debug(TAG, "closeConnection");
        // GearConnectEvent(false) is posted even when there is no socket, so listeners hear of a
        // disconnect on each call. The return value and the flag change only when a socket was
        // actually closed.
        EventBus.getDefault().post(new GearConnectEvent(false));
        if (mConnectionHandler != null) {
            mConnectionHandler.close();
            mConnectionHandler = null;
            sIsConnected=false;
            return true;
        }else {
            return false;
        }
    }

    /**
     * 查找手表
     */
    public void  findPeers(){
        // findPeerAgents only starts the search. Its result comes back later through
        // onFindPeerAgentsResponse.
        findPeerAgents();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil2.debug(TAG, "onBind() called with: intent = [" + intent + "]");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil2.debug(TAG, "onCreate() called with: ");
        sIsConnected = false;
        // Registering here makes onEvent receive SendMsgEvent. It must stay paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy:");
        // Without this, EventBus would keep a reference to the destroyed service and keep
        // delivering sends to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onError(int channelId, String errorString, int error) {
        LogUtil2.debug(TAG, "onError() called with: channelId = [" + channelId + "], errorMessage = [" + errorString + "]," +
                " errorCode = [" + error + "]");
        // Reached through ServiceConnection.ServiceListener when the socket reports an error, so
        // any channel error ends the connection.
        closeConnection();

    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        LogUtil2.debug(TAG, "onError() called with: peerAgent = [" + peerAgent + "], errorMessage = [" + errorMessage + "]," +
                " errorCode = [" + errorCode + "]");
        // This overload is the SDK's peer-level error callback. It only logs and leaves connection
        // state untouched.
        super.onError(peerAgent, errorMessage, errorCode);
    }

    /**
     * EventBus picks this handler by its onEvent name and SendMsgEvent parameter. The boolean from
     * sendData is discarded, so a failed send shows up only in the log.
     */
    public void onEvent(SendMsgEvent sendMsgEvent) {
        LogUtil2.debug(TAG, "onEvent() called with: sendMsgEvent = [" + sendMsgEvent.data + "]");
        sendData(sendMsgEvent.data);
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        LogUtil2.debug(TAG, "onFindPeerAgentsResponse() called with: peerAgents = [" + peerAgents + "], result = [" + result + "]");
        if ((result == SAAgent.PEER_AGENT_FOUND) && (peerAgents != null)) {
            for (SAPeerAgent peerAgent : peerAgents) {
                LogUtil2.debug(TAG, "onFindPeerAgentsResponse: " + peerAgent.getAppName()+"  "
                        + peerAgent.getAccessory().getVendorId() + "  " + peerAgent.getAccessory().getProductId()
                +"  "+peerAgent.getAccessory().getName());
                // A connection is requested from every peer found. Each success in
                // onServiceConnectionResponse replaces mConnectionHandler, so only the last
                // accepted socket is used for sending.
                requestServiceConnection(peerAgent);
            }
        } else if (result == SAAgent.FINDPEER_DEVICE_NOT_CONNECTED) {
            LogUtil2.debug(TAG,"FINDPEER_DEVICE_NOT_CONNECTED");
        } else if (result == SAAgent.FINDPEER_SERVICE_NOT_FOUND) {
            LogUtil2.debug(TAG,"FINDPEER_SERVICE_NOT_FOUND");
        } else {
            LogUtil2.debug(TAG,"NoPeersFound");
        }
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        final SAPeerAgent[] peers = peerAgents;
        final int status = result;
        // The callback's arguments are copied into final locals so the runnable can use them on
        // the handler thread. The runnable only logs availability.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (peers != null) {
                    if (status == PEER_AGENT_AVAILABLE) {
                        LogUtil2.debug(TAG,"PEER_AGENT_AVAILABLE");
                    } else {
                        LogUtil2.debug(TAG,"PEER_AGENT_UNAVAILABLE");
                    }
                }
            }});
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
        LogUtil2.debug(TAG, "onReceive() called with: channelId = [" + channelId + "], data = [" + new String(data) + "]");
        // Reached through ServiceConnection.ServiceListener for data on any channel.
        handleReceivedData(data);
    }

    @Override
    public void onServiceConnectionLost(int errorCode) {
        LogUtil2.debug(TAG, "onServiceConnectionLost() called with: reason = [" + errorCode + "]");
        // A lost connection is handled the same way as a socket error: the socket and flag are
        // cleared and listeners are told.
        closeConnection();
    }


    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        LogUtil2.debug(TAG, "onServiceConnectionRequested() called with: ");
        LogUtil2.debug(TAG, "onServiceConnectionRequested: AppName = "+peerAgent.getAppName());
        LogUtil2.debug(TAG, "onServiceConnectionRequested: PeerId = "+peerAgent.getPeerId());
        LogUtil2.debug(TAG, "onServiceConnectionRequested: AccessoryId = "+peerAgent.getAccessoryId());
        LogUtil2.debug(TAG, "onServiceConnectionRequested: AccessoryName = "+peerAgent.getAccessory().getName());
        LogUtil2.debug(TAG, "onServiceConnectionRequested: AccessoryProductId = "+peerAgent.getAccessory().getProductId());
        LogUtil2.debug(TAG, "onServiceConnectionRequested: AccessoryVendorId = "+peerAgent.getAccessory().getVendorId());
        LogUtil2.debug(TAG, "onServiceConnectionRequested: AccessoryAddress = "+peerAgent.getAccessory().getAddress());
        LogUtil2.debug(TAG, "onServiceConnectionRequested: "+peerAgent.getAccessory().getId());
        if (peerAgent != null) {
            // Every incoming request is accepted without checking the peer. The outcome is
            // delivered to onServiceConnectionResponse.
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        LogUtil2.debug(TAG, "onServiceConnectionResponse() called with: peerAgent = [" + peerAgent + "], socket = [" + socket + "]," +
                " result = [" + result + "]");
        LogUtil2.debug(TAG, "hhhhha");
        if (result == SAAgent.CONNECTION_SUCCESS) {
            LogUtil2.debug(TAG, "onServiceConnectionResponse: Connectedsocket ==null " + (socket == null));
            if(socket!=null){
                // The listener must be set right after the cast. Until then ServiceConnection only
                // logs received data, errors and connection loss, and does not forward them here.
                this.mConnectionHandler = (ServiceConnection) socket;
                this.mConnectionHandler.setServiceListener(this);
                sIsConnected = true;
                EventBus.getDefault().post(new GearConnectEvent(sIsConnected));
            }else {
                LogUtil2.debug(TAG, "socket is null");
            }
        } else if (result == SAAgent.CONNECTION_ALREADY_EXIST) {
            // An existing connection leaves mConnectionHandler and the flag unchanged.
            LogUtil2.debug(TAG, "onServiceConnectionResponse: Connected");
        } else if (result == SAAgent.CONNECTION_DUPLICATE_REQUEST) {
            LogUtil2.debug(TAG, "onServiceConnectionResponse: CONNECTION_DUPLICATE_REQUEST");
        } else {
            LogUtil2.debug(TAG, "onServiceConnectionResponse: ConnectionFailure");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i1) {
        LogUtil2.debug(TAG, "onStartCommand() called with: intent = [" + intent + "], i = [" + i + "], i1 = [" + i1 + "]");
        return super.onStartCommand(intent, i, i1);
    }

    /**
     * 发送数据
     * @param data 数据
     * @return 是否成功
     */
    public boolean sendData(String data) {
        LogUtil2.debug(TAG, "sendData");
        boolean result = false;
        if(mConnectionHandler != null) {
            LogUtil2.debug(TAG, "isConnected = "+(mConnectionHandler.isConnected()));
            try {
                LogUtil2.debug(TAG, "sendData: data = "+data);
                // The string is encoded with the platform default charset. The method returns true
                // only when a socket exists and send does not throw IOException; without a socket
                // nothing is sent and it returns false.
                mConnectionHandler.send(HELLOACCESSORY_CHANNEL_ID, data.getBytes());
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil2.error(TAG, "sendData: error = ",e);
            }
        } else {
            LogUtil2.debug(TAG, "mConnectionHandler handler is null");
        }
        return result;
    }
}
