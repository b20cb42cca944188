/*
 * Keeps a long-lived Android service around the app's socket connector: it polls the connector on
 * the main thread, reacts to connectivity and socket broadcasts, and wires a fixed set of
 * per-message-type listeners into the shared message handler. Callers that need the socket or a
 * login outcome park listeners in two static maps keyed by an owner id. The connected,
 * disconnected, login-success and login-failed paths each fire every parked listener in the
 * matching map once and then empty it. The static flags are process-wide state that the receivers
 * set and reset. Everything registered in onCreate is torn down in onDestroy, so the two must stay
 * paired.
 */
package cn.evvinix.run.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.app.common.model.FlagHolder;
import cn.evvinix.run.app.common.model.ToggleHolder;
import cn.evvinix.run.app.common.listener.ActivityNotifyListener;
import cn.evvinix.run.app.common.listener.ContactsUpdatedListener;
import cn.evvinix.run.app.common.listener.KickedOutListener;
import cn.evvinix.run.app.common.listener.MedalNotifyListener;
import cn.evvinix.run.app.common.listener.SystemPreferenceListener;
import cn.evvinix.run.app.common.listener.TimeLineNewListener;
import cn.evvinix.run.app.common.listener.TimeLineRelevantListener;
import cn.evvinix.run.app.common.listener.UserInfoNotifyListener;
import cn.evvinix.run.app.common.listener.UserInfoUpdateListener;
import cn.evvinix.run.app.login.listener.LoginStateListener;
import cn.evvinix.run.net.ConnectionConfig;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocketStatusService extends Service {
    /**
     * Process-wide flag, set true by the connected broadcast and false by the disconnected one, so
     * other code can read it without binding to the service.
     */
    public static boolean isSocketConnected;
    public static boolean isReconnecting;
    public static boolean isRunning;
    /**
     * Reset to zero on each connected broadcast.
     */
    public static int reconnectAttempts;
    /**
     * Listeners waiting for the next socket connect or disconnect, grouped by the name each
     * listener reports. The map is static, so callers can queue listeners without a service
     * reference.
     */
    private static Map<String, List<SocketConnector.Listener>> pendingSocketListeners = new HashMap<>();
    /**
     * Listeners waiting for a login outcome, grouped by the user id each listener reports. Only
     * handleLoginSuccess, handleLoginFailed and removePendingListeners empty it.
     */
    private static Map<String, List<LoginStateListener>> pendingLoginListeners = new HashMap<>();
    /**
     * Set when connectivity is lost. The next connected network change consumes it and triggers
     * one reconnect.
     */
    private boolean reconnectPending;
    private boolean loginPending;
    private Handler pollHandler;
    private StopServiceReceiver stopReceiver;
    private NetworkChangeReceiver networkReceiver;
    private SocketConnectedReceiver socketConnectedReceiver;
    private SocketDisconnectedReceiver socketDisconnectedReceiver;
    private LoginSuccessReceiver loginSuccessReceiver;
    /**
     * Message-type listeners owned by this service. Each is created once in registerEventListeners
     * and removed in unregisterEventListeners under the same type number.
     */
    private SystemPreferenceListener positionHandler;
    private TimeLineNewListener loginResponseHandler;
    private TimeLineRelevantListener heartbeatHandler;
    private KickedOutListener runDataHandler;
    private ContactsUpdatedListener timeoutHandler;
    private ActivityNotifyListener sportStatusHandler;
    private MedalNotifyListener mapDataHandler;
    private UserInfoNotifyListener pauseStateHandler;
    private UserInfoUpdateListener resumeStateHandler;

    /**
     * Returned from onBind so clients in the same process can reach this instance through
     * LocalBinder.getService.
     */
    private LocalBinder binder = new LocalBinder();

    /**
     * Queues a listener under its user id and creates the list the first time that id appears. A
     * null listener is ignored. Duplicates are kept, so a listener added twice is notified twice.
     * A listener stays queued until a login outcome or removePendingListeners.
     */
    public static void addLoginStatusListener(LoginStateListener listener) {
        LogUtil2.debug("SocketStatusService", "addLoginStatusListener");
        if (listener != null) {
            String owner = listener.getUserId();
            // The lookup runs before the key check. When the owner is absent it yields null, and
            // the else branch replaces it with a new list.
            List<LoginStateListener> pendingListeners = pendingLoginListeners
                    .get(owner);
            if (pendingLoginListeners.containsKey(owner)) {
                LogUtil2.debug("SocketStatusService", "contains owner " + owner);
                pendingListeners.add(listener);
            } else {
                LogUtil2.debug("SocketStatusService", "not contains owner" + owner);
                pendingListeners = new ArrayList<>();
                pendingListeners.add(listener);
                pendingLoginListeners.put(owner, pendingListeners);
            }
        }
    }

    /**
     * Queues a listener for the next socket connect or disconnect under the name from getName2. It
     * follows the same grouping, null and duplicate rules as addLoginStatusListener.
     */
    public static void addSocketStatusListener(SocketConnector.Listener listener) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SocketStatusService", "add to socketstatus listener");
        }
        if (listener != null) {
            String owner = listener.getName2();
            List<SocketConnector.Listener> pendingListeners = pendingSocketListeners
                    .get(owner);
            if (pendingSocketListeners.containsKey(owner)) {
                LogUtil2.debug("SocketStatusService", "contains owner " + owner);
                pendingListeners.add(listener);
            } else {
                LogUtil2.debug("SocketStatusService", "not contains owner" + owner);
                pendingListeners = new ArrayList<>();
                pendingListeners.add(listener);
                pendingSocketListeners.put(owner, pendingListeners);
            }
        }
    }

    /**
     * Drops every queued socket and login listener for one id, so none of them is ever notified.
     * An id with nothing queued leaves both maps unchanged.
     */
    public static void removePendingListeners(String userId) {
        Log.d("SocketStatusService", "removePenddingListeners");
        List<SocketConnector.Listener> list = pendingSocketListeners.get(userId);
        if (null != list) {
            list.clear();
        }
        pendingSocketListeners.remove(userId);
        List<LoginStateListener> list2 = pendingLoginListeners.get(userId);
        if (null != list2) {
            list2.clear();
        }
        pendingLoginListeners.remove(userId);
    }

    /**
     * Calls onValid on every queued login listener across all owners, then empties each list and
     * the map, so a listener hears at most one outcome. The size check only skips the loop when
     * nothing is queued.
     */
    public static synchronized void handleLoginSuccess() {
        LogUtil2.debug("SocketStatusService", "handleLoginSuccessed");
        if (pendingLoginListeners.size() > 0) {
            Iterator<String> iterator = pendingLoginListeners.keySet()
                    .iterator();
            while (iterator.hasNext()) {
                String owner = iterator.next();
                List<LoginStateListener> listeners = pendingLoginListeners
                        .get(owner);
                if (listeners != null) {
                    for (LoginStateListener listener : listeners) {
                        listener.onValid();
                    }
                    listeners.clear();
                }
            }
            pendingLoginListeners.clear();
        }
    }

    /**
     * Same drain as handleLoginSuccess, but each listener gets onInvalid with code -2 and an empty
     * message. With an empty map it only clears.
     */
    public static synchronized void handleLoginFailed() {
        LogUtil2.debug("SocketStatusService", "handleLoginFailed");
        Iterator<String> iterator = pendingLoginListeners.keySet().iterator();
        while (iterator.hasNext()) {
            String owner = iterator.next();
            List<LoginStateListener> listeners = pendingLoginListeners
                    .get(owner);
            if (listeners != null) {
                for (LoginStateListener listener : listeners) {
                    listener.onInvalid(-2, "");
                }
                listeners.clear();
            }
        }
        pendingLoginListeners.clear();
    }

    /**
     * Runs from the connected receiver. It fires onStart on every queued socket listener, then
     * empties the map, so each listener is one-shot and must be queued again to hear a later
     * connect.
     */
    private void handlePendingConnectListeners() {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SocketStatusService", "[handle pending connect listener size]= "
                    + pendingSocketListeners.size());
        }
        Iterator<String> iterator = pendingSocketListeners.keySet().iterator();
        while (iterator.hasNext()) {
            String owner = iterator.next();
            List<SocketConnector.Listener> listeners = pendingSocketListeners
                    .get(owner);
            if (listeners != null) {
                for (SocketConnector.Listener listener : listeners) {
                    listener.onStart();
                }
                listeners.clear();
            }
        }
        pendingSocketListeners.clear();
    }

    /**
     * Disconnect counterpart, firing onStop on the same queue. Connect and disconnect share one
     * map, so a listener queued before a disconnect is consumed by it and never sees the connect
     * that follows.
     */
    private void handlePendingDisconnectListeners() {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SocketStatusService", "[handle pending disconnect listener size]= "
                    + pendingSocketListeners.size());
        }
        Iterator<String> iterator = pendingSocketListeners.keySet().iterator();
        while (iterator.hasNext()) {
            String owner = iterator.next();
            List<SocketConnector.Listener> listeners = pendingSocketListeners
                    .get(owner);
            if (listeners != null) {
                for (SocketConnector.Listener listener : listeners) {
                    listener.onStop();
                }
                listeners.clear();
            }
        }
        pendingSocketListeners.clear();
    }

    /**
     * Removes each type listener that was created, using the same type number it was added with.
     * The null checks let this run even when registerEventListeners never did.
     */
    private void unregisterEventListeners() {
        if (loginResponseHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    58, loginResponseHandler);
        }
        if (heartbeatHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    57, heartbeatHandler);
        }
        if (runDataHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    81, runDataHandler);
        }
        if (timeoutHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    44, timeoutHandler);
        }
        if (sportStatusHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    68, sportStatusHandler);
        }

        if (positionHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    98, positionHandler);
        }
        if (mapDataHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    137, mapDataHandler);
        }
        if (pauseStateHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    165, pauseStateHandler);
        }

        if (resumeStateHandler != null) {
            MessageHandler.getInstance().removeTypeListener(
                    185, resumeStateHandler);
        }

    }

    /**
     * From API 33 on, RECEIVER_NOT_EXPORTED keeps other apps from delivering to the receiver.
     * Older levels use the two-argument overload, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks the shared connector to connect to the configured socket host on port 26001. This class
     * learns the result only through the connected and disconnected receivers, not from a return
     * value.
     */
    public void connectSocket() {
        LogUtil2.debug("SocketStatusService", "connect to socket server");
        SocketConnector.getInstance().connect2(ConnectionConfig.getSocketIp(), 26001);

    }

    public void closeSocket() {
        LogUtil2.debug("SocketStatusService", "close socket");
        SocketConnector.getInstance().disconnect();
    }

    /**
     * Creates and adds each type listener only when its field is still null, so repeated calls add
     * no duplicates to the message handler. Each listener is constructed with this service.
     */
    public void registerEventListeners() {
        if (loginResponseHandler == null) {
            loginResponseHandler = new TimeLineNewListener(this);
            MessageHandler.getInstance().addTypeListener(
                    58, loginResponseHandler);
        }
        if (heartbeatHandler == null) {
            heartbeatHandler = new TimeLineRelevantListener(this);
            MessageHandler.getInstance().addTypeListener(
                    57, heartbeatHandler);
        }
        if (runDataHandler == null) {
            runDataHandler = new KickedOutListener(this);
            MessageHandler.getInstance().addTypeListener(
                    81, runDataHandler);
        }
        if (timeoutHandler == null) {
            timeoutHandler = new ContactsUpdatedListener(this);
            MessageHandler.getInstance().addTypeListener(
                    44, timeoutHandler);
        }
        if (sportStatusHandler == null) {
            sportStatusHandler = new ActivityNotifyListener(this);
            MessageHandler.getInstance().addTypeListener(
                    68, sportStatusHandler);
        }

        if (positionHandler == null) {
            positionHandler = new SystemPreferenceListener(this);
            MessageHandler.getInstance().addTypeListener(
                    98, positionHandler);
        }
        if (mapDataHandler == null) {
            mapDataHandler = new MedalNotifyListener(this);
            MessageHandler.getInstance().addTypeListener(
                    137, mapDataHandler);
        }
        if (pauseStateHandler == null) {
            pauseStateHandler = new UserInfoNotifyListener(this);
            MessageHandler.getInstance().addTypeListener(
                    165, pauseStateHandler);
        }

        if (resumeStateHandler == null) {
            resumeStateHandler = new UserInfoUpdateListener(this);
            MessageHandler.getInstance().addTypeListener(
                    185, resumeStateHandler);
        }


    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil2.debug("SocketStatusService", "onCreate");

        // Polls the socket connector every 100 ms, starting 2 s after creation
        pollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SocketConnector.getInstance().handleMessages();
                // Rescheduling from inside handleMessage keeps the loop alive. Only
                // removeCallbacksAndMessages in onDestroy stops it.
                pollHandler.sendEmptyMessageDelayed(0, 100);
            }
        };
        pollHandler.sendEmptyMessageDelayed(0, 2000);

        stopReceiver = new StopServiceReceiver();
        IntentFilter stopFilter = new IntentFilter("cn.runagin.run.action.STOP_SERVICE");
        registerAppReceiver(stopReceiver, stopFilter);

        networkReceiver = new NetworkChangeReceiver();
        IntentFilter localFilter = new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, localFilter);

        socketConnectedReceiver = new SocketConnectedReceiver();
        IntentFilter socketConnectedFilter = new IntentFilter("cn.evvinix.run.action.Connector.CONNECTOR_CONNECTED");
        registerAppReceiver(socketConnectedReceiver, socketConnectedFilter);

        socketDisconnectedReceiver = new SocketDisconnectedReceiver();
        IntentFilter socketDisConnectedFilter = new IntentFilter("cn.evvinix.run.action.Connector.CONNECTOR_DISCONNECTED");
        registerAppReceiver(socketDisconnectedReceiver, socketDisConnectedFilter);

        loginSuccessReceiver = new LoginSuccessReceiver();
        IntentFilter loginSuccessFilter = new IntentFilter("cn.evvinix.run.action.login_success");
        registerAppReceiver(loginSuccessReceiver, loginSuccessFilter);

        // Type listeners are in place before the first poll, which runs 2 s later.
        registerEventListeners();
        // Static values outlive a service instance in the same process, so each new instance
        // starts from cleared flags.
        isReconnecting = false;
        isRunning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnalyticsReporter.reportShortOp101((short) 2);
        LogUtil2.debug("SocketStatusService", "onDestroy");
        // Teardown mirrors onCreate: the socket is closed, type listeners are removed, the poll
        // loop is stopped, and then the receivers are unregistered.
        closeSocket();
        unregisterEventListeners();
        if (pollHandler != null) {
            // A null token removes every pending message on this handler, which breaks the
            // self-rescheduling poll loop.
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
        // Exceptions from unregistering, for example for a receiver that is not registered, are
        // swallowed here.
        try {
            unregisterReceiver(stopReceiver);
            unregisterReceiver(networkReceiver);
            unregisterReceiver(socketConnectedReceiver);
            unregisterReceiver(socketDisconnectedReceiver);
            unregisterReceiver(loginSuccessReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AnalyticsReporter.reportAppStart();
        LogUtil2.error("SocketStatusService", "LowMemory!!!!!!!!!!!!!!!!!!!!!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SocketStatusService", "[startId]=" + startId);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its registrations again. The intent is never read.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil2.debug("SocketStatusService", "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        // Stores the removal time in epoch milliseconds under KEY_CLEANED_BY_SYSTEM.
        PreferenceUtil.putLong("KEY_CLEANED_BY_SYSTEM", System.currentTimeMillis());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogUtil2.error("SocketStatusService", "onTrimMemory!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Lets a bound client in the same process call public methods such as connectSocket or
     * closeSocket directly.
     */
    public class LocalBinder extends Binder {
        public SocketStatusService getService() {
            return SocketStatusService.this;
        }
    }

    /**
     * Closes the socket, then calls stopSelf. onDestroy later closes it again and does the rest of
     * the teardown.
     */
    private class StopServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil2.debug("SocketStatusService", "stop self recevier");
            closeSocket();
            stopSelf();
        }
    }

    /**
     * Network loss marks the app logged out and arms reconnectPending. The next connected change
     * reconnects once and disarms it. A connected change with nothing pending only posts
     * FlagHolder(true).
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil2.debug("SocketStatusService", "net status change");
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, and that case takes the
            // disconnected branch.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                LogUtil2.debug("SocketStatusService", "network connected");
                EventBus.getDefault().post(new FlagHolder(true));
                if (reconnectPending) {
                    connectSocket();
                    reconnectPending = false;
                }
            } else {
                LogUtil2.debug("SocketStatusService", "network not connected");
                MyApplication.getInstance().setLoggedIn(false) ;
                reconnectPending = true;
                EventBus.getDefault().post(new FlagHolder(false));
            }
        }
    }

    /**
     * Clears the reconnect state and resets the attempt count. It then fires and discards the
     * queued socket listeners before posting ToggleHolder(true) on the event bus.
     */
    private class SocketConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil2.debug("SocketStatusService", "SocketConnectedReceiver");
            isReconnecting = false;
            isSocketConnected = true;
            loginPending = false;
            reconnectAttempts = 0;
            handlePendingConnectListeners();
            EventBus.getDefault().post(new ToggleHolder(true));
        }
    }

    private class SocketDisconnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil2.debug("SocketStatusService", "SocketDisconnectedRecevier");
            // Listeners run before the flags flip, so an onStop callback still reads
            // isSocketConnected as true.
            handlePendingDisconnectListeners();
            isSocketConnected = false;
            isReconnecting = false;
            isRunning = false;
            MyApplication.getInstance().setLoggedIn(false);
        }
    }

    /**
     * Only marks the app logged in. Queued login listeners are released by handleLoginSuccess,
     * which this receiver does not call.
     */
    private class LoginSuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil2.debug("SocketStatusService", "login success receiver");
            MyApplication.getInstance().setLoggedIn(true);
        }
    }

}
