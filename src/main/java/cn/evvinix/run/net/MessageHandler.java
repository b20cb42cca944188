package cn.evvinix.run.net;

import cn.evvinix.run.message.Message2;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hands each received message to its listener: a reply goes to the ack listener registered under
 * the request's msgId (the reply carries that id as its timestamp), any other message to the
 * listeners registered for its type. SocketConnector calls it on the main thread.
 */
public class MessageHandler {
    private static final String TAG = "MessageHandler";
    private static MessageHandler instance;

    private final Map<Long, TimeoutListener> ackListeners = new HashMap<>();
    private final Map<Integer, List<TimeoutListener>> typeListeners = new HashMap<>();

    public static synchronized MessageHandler getInstance() {
        if (instance == null) {
            instance = new MessageHandler();
        }
        return instance;
    }

    public synchronized void addAckListener(long msgId, TimeoutListener listener) {
        if (listener != null) {
            ackListeners.put(msgId, listener);
        }
    }

    public synchronized void addTypeListener(int type, TimeoutListener listener) {
        List<TimeoutListener> list = typeListeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            typeListeners.put(type, list);
        }
        list.add(listener);
    }

    public synchronized void removeTypeListener(int type, TimeoutListener listener) {
        List<TimeoutListener> list = typeListeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Drops every ack and type listener whose owner equals key.
     */
    public synchronized void removeKey(String key) {
        Iterator<TimeoutListener> it = ackListeners.values().iterator();
        while (it.hasNext()) {
            if (key.equals(it.next().owner)) {
                it.remove();
            }
        }
        for (List<TimeoutListener> list : typeListeners.values()) {
            Iterator<TimeoutListener> li = list.iterator();
            while (li.hasNext()) {
                if (key.equals(li.next().owner)) {
                    li.remove();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void dispatch(Message2 message) {
        TimeoutListener ack;
        List<TimeoutListener> listeners = null;
        synchronized (this) {
            ack = ackListeners.remove(message.getTimestamp());
            if (ack == null && typeListeners.containsKey(message.getType())) {
                listeners = new ArrayList<>(typeListeners.get(message.getType()));
            }
        }
        if (ack != null) {
            ack.onResponse(message);
        } else if (listeners != null) {
            for (TimeoutListener l : listeners) {
                l.onResponse(message);
            }
        } else {
            LogUtil2.debug(TAG, "no listener for " + message);
        }
    }

    /**
     * A null message means the request failed or timed out.
     */
    @SuppressWarnings("unchecked")
    public void onAck(long msgId, Message2 message) {
        TimeoutListener ack;
        synchronized (this) {
            ack = ackListeners.remove(msgId);
        }
        if (ack == null) {
            return;
        }
        if (message == null) {
            ack.onTimeout();
        } else {
            ack.onResponse(message);
        }
    }

    /**
     * The connection is gone, so no pending request will be answered: each one times out.
     */
    public void clearAckListeners() {
        List<TimeoutListener> pending;
        synchronized (this) {
            pending = new ArrayList<>(ackListeners.values());
            ackListeners.clear();
        }
        for (TimeoutListener l : pending) {
            l.onTimeout();
        }
    }
}
