/*
 * Keeps one TCP connection to a message server, using NIO on a single background worker thread.
 * connect2 puts a new session in the shared static field and wakes the worker through sendLock.
 * The worker's doSelect first connects that session; on later rounds it reads bytes, splits them
 * into frames made of an 8-byte header plus a body, and parses them into receivedMessages.
 * handleMessages must run on the main thread: it drains that queue and the failed-ack queue to the
 * MessageHandler, then calls handleSocketState, which makes a connected session active or discards
 * a broken one.
 */
package cn.evvinix.run.net;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.MessageFactory;
import cn.evvinix.run.utils.LogUtil2;

import android.support.v4.util.ArrayMap;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Socket模块，提供收发数据包的功能。
 * 利用一个单独的线程（WorkerThread），异步使用Java NIO进行Socket的读写，数据包异步发送和接收
 */
public class SocketConnector {
    // socket发送锁
    private static final Integer sendLock = 0;
    // 消息队列锁，缓存读上来的消息用。
    private static final Integer queueLock = 0;
    // 是否继续接收运行状态
    private static boolean running = true;
    // 工作线程引用
    private static Thread workerThread = null;
    // 连续读到0字节的次数
    private static int lastError = 0;
    // 单一实例模式
    private static SocketConnector instance = null;
    // 请求ID到超时订阅的映射
    private ArrayMap<Long, Subscription> timeoutSubscriptions = new ArrayMap<>();
    // 失败的 ack
    private List<Long> failedAckIds = new LinkedList<>();

    /**
     * One connection to host:port. Its flags are the state machine shared by the worker and the UI
     * thread: connect2 sets connecting, doSelect sets connected or broken, and handleSocketState
     * turns connecting plus connected into active.
     */
    public class SocketSession {
        SocketChannel channel = null;
        /**
         * Set by any failed connect, select or read, and by close; write refuses to send while it
         * is true, and the worker skips doSelect for the session.
         */
        boolean broken = false;
        boolean connected = false;
        boolean connecting = false;
        /**
         * True only after handleSocketState has promoted the session; doSelect uses it to choose
         * between the connect branch and the read branch.
         */
        boolean active = false;
        boolean closed = false;
        String host;
        int port;
        InetSocketAddress address;
        /**
         * Current selector registration; doSelect replaces it on each re-register, and close
         * cancels it.
         */
        SelectionKey key;

        /**
         * Building the InetSocketAddress tries to resolve the host name on the calling thread; an
         * unresolved name later makes connect throw, which doSelect counts as a failed attempt.
         */
        public SocketSession(String host, int port) {
            super();
            this.host = host;
            this.port = port;
            this.address = new InetSocketAddress(host, port);
            this.key = null;
        }

        /**
         * Loops on channel.write until every byte is out, because the channel is non-blocking and
         * may accept only part of the data. Returns the total sent, or -1 for null or empty data,
         * a broken session, an exception, a negative count, or three zero-byte writes in a row.
         * Example: for 100 bytes, writes of 60, 0 and 40 return 100 (the counter resets after 40);
         * writes of 60, 0, 0 and 0 return -1.
         */
        public long write(byte[] data) {
            if ((data == null) || (data.length == 0))
                return -1;

            if (broken) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "Client: socket [" + host + ":" + port + "] has been detected broken, cannot send " + data.length + " bytes !");
                }
                return -1;
            }

            int sendCount = 0; // 记录连续发送0字节的次数
            long curBytesSent = 0, totalBytesSent = 0;
            ByteBuffer bb = ByteBuffer.wrap(data);
            do {
                try {
                    // 发数据，记录发送长度
                    curBytesSent = channel.write(bb);
                } catch (Throwable e) {
                    // 出现异常说明连接出错了
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error(TAG, "Client: socket [" + host + ":" + port + "] send exception: -1, " + totalBytesSent + " / " + data.length + " !", e);
                    }
                    return -1;
                }

                // 返回负数，说明连接出错了
                if (curBytesSent < 0) {
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "Client: socket [" + host + ":" + port + "] send error: " + curBytesSent + ", " + totalBytesSent + " / " + data.length + " !");
                    }
                    return -1;
                }
                if (curBytesSent == 0) {
                    // 写入0字节，连续3次视为失败
                    sendCount++;
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "Client: socket [" + host + ":" + port + "] send 0 bytes " + sendCount + " times, " + totalBytesSent + " / " + data.length + " !");
                    }
                    if (sendCount >= 3)
                        return -1;
                } else {
                    sendCount = 0;
                }
                totalBytesSent += curBytesSent;
            } while (totalBytesSent < data.length);

            return totalBytesSent;
        }

        /**
         * Sets broken and closed first, so write and the worker stop using the session, then
         * cancels the key and closes the channel, ignoring errors from either; a repeat call finds
         * both references null.
         */
        public void close() {
            broken = true;
            closed = true;
            try {
                if (key != null) {
                    key.cancel();
                }
            } catch (Throwable e) {
            }
            key = null;
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (Throwable e) {
            }
            channel = null;
        }

        public boolean matches(String host, int port) {
            return this.host.equals(host) && (this.port == port);
        }

        /**
         * Only creates the unconnected channel; doSelect does the connecting. On failure the
         * session is closed, which leaves broken set, and false is returned.
         */
        public boolean open() {
            long time = System.currentTimeMillis();
            try {
                channel = SocketChannel.open();
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "Client: socket [" + host + ":" + port + "] is prepaired [" + (System.currentTimeMillis() - time) + "ms] !");
                }
                return true;
            } catch (Throwable e) {
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error(TAG, "Client: socket() - Error at socket()  ["
                            + (System.currentTimeMillis() - time) + "ms]", e);
                }
                close();
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error(TAG, "Client: socket() - Error at socket()  ["
                            + (System.currentTimeMillis() - time) + "ms]", e);
                }
                return false;
            }
        }
    }

    /**
     * An inner class, so doSelect runs against the singleton's selector, buffers and parser state.
     */
    public class WorkerThread extends Thread {

        public WorkerThread(final String name) {
            super(name);
        }

        @Override
        public void run() {
            // Each round snapshots socketSession, runs one doSelect step if the session exists and
            // is not broken, then waits on sendLock: with no limit when the step returned 0,
            // otherwise for that many milliseconds. A null or broken session therefore waits until
            // connect2 calls notifyAll.
            while (running) {
                try {
                    SocketSession tempSession = socketSession;

                    int sleep = 0;
                    if ((tempSession != null) && (!tempSession.broken)) {
                        sleep = doSelect(tempSession);
                    }

                    synchronized (sendLock) {
                        // 会话未被替换时才进入等待
                        if (tempSession == socketSession) {
                            // 如果sleep为0，进入睡眠（wait），否则在sleep值毫秒后自动唤醒
                            if (sleep == 0) {
                                sendLock.wait();
                            } else {
                                sendLock.wait(sleep);
                            }
                        }
                    }
                } catch (final Throwable t) {
                    if (LogUtil2.isErrorEnabled()) {
                        LogUtil2.error(TAG, "Exception in SocketThread!", t);
                    }
                }
            }

            // Clears workerThread only if it still refers to this thread, so startWorker can
            // create a fresh worker without wiping a newer one's reference.
            synchronized (SocketConnector.class) {
                if (Thread.currentThread() == workerThread) {
                    workerThread = null;
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "SocketThread exited!");
                    }
                }
            }
        }
    }

    /**
     * Grows msgBuffer to at least required bytes, doubling it but never going past msgLength; long
     * arithmetic keeps the doubling from overflowing an int. Example: msgLength 600000, buffer
     * 262144, required 300000 gives min(600000, max(300000, 524288)) = 524288.
     */
    private void ensureMsgCapacity(int required) {
        if (msgBuffer.length < required) {
            int newLength = (int) Math.min((long) msgLength, Math.max((long) required, 2L * msgBuffer.length));
            msgBuffer = Arrays.copyOf(msgBuffer, newLength);
        }
    }

    private void unsubscribeTimeout(Subscription sub) {
        if (sub != null && !sub.isUnsubscribed()) {
            LogUtil2.debug(TAG, "unsubscribTimeoutSubscription()");
            sub.unsubscribe();
        }
    }

    /**
     * There is exactly one WorkerThread.
     * After a new socketSession was set (the old socketSession was cleared before),
     * the WorkerThread must be notified
     */
    public static void startWorker() {
        // Double-checked under the class lock, so concurrent callers start a single worker;
        // running is set back to true before the start so the loop actually runs.
        if (workerThread == null) {
            synchronized (SocketConnector.class) {
                if (workerThread == null) {
                    running = true;
                    workerThread = getInstance().new WorkerThread("socket-worker");
                    workerThread.start();

                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "SocketThread recordStarted!");
                    }
                }
            }
        }
    }

    /**
     * Replaced only under sendLock, in connect2 and handleSocketState; the worker, isConnected and
     * handleSocketState read it into a local first.
     */
    private static SocketSession socketSession = null;

    private Selector selector = null;

    /**
     * Holds 256 KB; between reads it stays in write mode and keeps at most the few bytes of an
     * incomplete header left behind by compact.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocateDirect(4096 * 64);

    /**
     * Filled by the worker and drained by handleMessages on the main thread; additions and
     * removals take queueLock.
     */
    private List<Message2> receivedMessages = new LinkedList<>();

    private List<Message2> pendingMessages = new LinkedList<>();

    private SocketConnector() {
    }

    public static String TAG = "Connector";

    private static SocketSession pendingSession = null;

    private boolean sendingFlag = false;

    /**
     * Total length of the frame being assembled, header included; 0 means the next bytes begin a
     * new header.
     */
    private int msgLength = 0;

    /**
     * Number of bytes of the current frame already copied into msgBuffer.
     */
    private int msgPosition = 0;

    private byte[] msgBuffer = null;

    /**
     * The single handler that receives dispatched messages and acks; while it is null, messages
     * are only logged and ack failures are dropped.
     */
    private MessageHandler listener = null;

    /**
     * [只此工作线程]Socket状态机的状态扭转
     *
     * @return 期望线程应该休息的毫秒数
     */
    public int doSelect(final SocketSession session) {
        // If the selector cannot be opened, the worker retries after 16 ms.
        if (selector == null) {// 首次使用时打开Selector
            try {
                selector = Selector.open();
            } catch (final Throwable t) {
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error(TAG, "Client: doSelect with exception ", t);
                }
                return 16;
            }
        }

        // A result of 0 makes the worker wait until notified; 16 or 1 makes it poll again after
        // that many milliseconds.
        int result = 0;

        if (!session.active) {// 处理Connect的逻辑
            // A session that is connected but not yet active is waiting for the UI thread to
            // promote it, so it only polls; a session that is not connecting has nothing to do
            // here.
            if (session.connected || !session.connecting) {
                return 16;
            }
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(TAG, "Client: connect() - Starting ... ");
            }

            if (pendingSession != null) {
                pendingSession.close();
                pendingSession = null;
            }

            boolean connected = false;
            if (session.open()) {
                do {
                    try {

                        // Closing the selector deregisters every key, so no key from an earlier
                        // channel can be selected during this attempt.
                        if (selector != null) {
                            LogUtil2.debug(TAG,"close selector!!!!!!!!!");
                            selector.close();
                            selector = Selector.open();
                            LogUtil2.debug(TAG,"selector open!!!!!!!!!!!");
                        }

                        // A channel must be non-blocking before it can be registered with a
                        // selector, and connect then returns at once.
                        if (session.channel.isBlocking()) {
                            LogUtil2.debug(TAG,"isBlocking");
                            session.channel.configureBlocking(false);
                        }
                        // connect returns true only when the connection completes immediately;
                        // otherwise the code waits below for readiness.
                        if (!session.channel.connect(session.address)) {
                            LogUtil2.debug(TAG,"connect");

                            session.key = session.channel.register(selector, SelectionKey.OP_CONNECT, null);

                            // Blocks the worker for up to 10 s; if the key has not become
                            // connectable by then, the attempt fails.
                            selector.select(10000);
                            Set<SelectionKey> keys = selector.selectedKeys();
                            if (LogUtil2.isDebugEnabled()) {
                                LogUtil2.debug(TAG,"SelectionKey set = " + keys.toString());
                                for (SelectionKey k : keys) {
                                    LogUtil2.debug(TAG,"key = "+ k.hashCode());
                                }
                                LogUtil2.debug(TAG,"m_oSelKey = " + session.key.hashCode());
                            }

                            if (keys.contains(session.key) && session.key.isConnectable()) {
                                LogUtil2.debug(TAG,"contains & isConnectable");

                                keys.clear();
                                // finishConnect throws if the peer refused the connection, and the
                                // catch below then marks the attempt failed.
                                session.channel.finishConnect();
                                session.channel.socket().setTcpNoDelay(true); // 不缓存小包数据，立即发送
                                session.channel.socket().setReceiveBufferSize(65535);
                                session.channel.socket().setSoTimeout(3000);
                                session.channel.socket().setKeepAlive(true);

                                // selectNow flushes the cancelled key out of the selector;
                                // registering the same channel again before that would throw
                                // CancelledKeyException.
                                session.key.cancel();
                                selector.selectNow();

                                session.key = session.channel.register(selector, SelectionKey.OP_READ, null);

                                LogUtil2.debug(TAG,"register called at line 377, m_oSelKey = " + session.key.hashCode());

                                connected = true;
                            } else {
                                LogUtil2.debug(TAG,"contains & isConnectable  false");

                                keys.clear();
                                connected = false;
                            }
                        } else {
                            connected = true;
                        }

                    } catch (final Throwable t) {
                        LogUtil2.debug(TAG,"error = " + t.getMessage());
                        connected = false;
                        if (LogUtil2.isErrorEnabled()) {
                            LogUtil2.error(TAG, t.getMessage());
                        }
                    }
                } while (false);
            } else {
                connected = false;
            }

            // On success the parser state and readBuffer are reset, so bytes from an earlier
            // connection cannot mix into the new stream; the session is still not active until
            // handleSocketState promotes it.
            if (connected) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "Client: socket [" + session.host + ":" + session.port + "] is connected !");
                }
                // 重置消息解析状态，释放之前接收的字节
                msgLength = 0;
                msgBuffer = null;
                readBuffer.clear();
                session.broken = false;
                session.connected = true;
                MyApplication.getInstance().sendBroadcast(new Intent("cn.evvinix.run.action.Connector.CONNECTOR_CONNECTED"));
                result = 16;
            } else {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "Client: connect() - Failed !");
                }
                // A failed attempt marks the session broken, so the worker stops calling doSelect
                // for it until connect2 supplies a new session.
                session.broken = true;
                session.connected = false;
                MyApplication.getInstance().sendBroadcast(new Intent("cn.evvinix.run.action.Connector.CONNECTOR_DISCONNECTED"));
                result = 16;
            }
        } else {// 处理读的逻辑

            int rc = 0;

            try {
                rc = selector.select(3 * 1000);
            } catch (final Throwable t) {
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error(TAG, "Client: socket select exception, BROKEN !", t);
                }
                session.broken = true;
                return result;
            }

            if (rc < 0) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "Client: socket select returns " + rc + ", BROKEN !");
                }
                session.broken = true;
            } else {
                final Set<SelectionKey> keys = selector.selectedKeys();

                // Reads only when this session's key is selected and readable; otherwise the
                // selected set is cleared and the worker polls again in 16 ms.
                if ((rc != 0)
                        && keys.contains(session.key)
                        && session.key.isReadable()) {
                    keys.clear();

                    if (session.connecting) {
                        return 16;
                    }

                    try {
                        // read returns -1 at end of stream, 0 when nothing arrived, or else the
                        // number of bytes read; the key is then renewed for OP_READ after
                        // selectNow flushes the old one.
                        rc = session.channel.read(readBuffer);
                        session.key.cancel();
                        selector.selectNow();
                        session.key = session.channel.register(selector, SelectionKey.OP_READ, null);

                        LogUtil2.debug(TAG,"register called at line 440, m_oSelKey = "+ session.key.hashCode());
                    } catch (final Throwable t) {
                        if (LogUtil2.isErrorEnabled()) {
                            LogUtil2.error(TAG, "Client: socket read exception, BROKEN !", t);
                        }
                        session.broken = true;
                        return result;
                    }

                    if (rc < 0) {
                        if (LogUtil2.isDebugEnabled()) {
                            LogUtil2.debug(TAG, "Client: socket select recv " + rc + ", BROKEN !");
                        }
                        session.broken = true;
                    } else if (rc == 0) {
                        // Three empty reads in a row break the session: the first two raise
                        // lastError to 1 and then 2, and the third finds it at 2. lastError is
                        // static and is reset only by a non-empty read, so the count carries over
                        // to a new session.
                        if (lastError >= 2) {
                            if (LogUtil2.isDebugEnabled()) {
                                LogUtil2.debug(TAG, "Client: socket select recv " + rc + " for 3 times, BROKEN !");
                            }
                            session.broken = true;
                            lastError = 0;
                        } else {
                            lastError++;
                            if (LogUtil2.isDebugEnabled()) {
                                LogUtil2.debug(TAG, "Client: socket select recv " + rc + " for " + lastError + " times, hold on !");
                            }
                            result = 16;
                        }
                    } else {
                        lastError = 0;

                        readBuffer.flip();

                        // 处理分包
                        // 2次读才得到一条消息的情况，要处理之
                        // 在一次rc内收到多条消息的情况，要处理之
                        while ((msgLength > 0)
                                || (8 <= readBuffer.remaining())) {
                            // 检查是否是新消息，如果是新消息，把数据头读出来
                            if (msgLength == 0) {
                                // The header is 8 bytes, with the body length as an int at offset
                                // 4. mark and reset only peek at it, so the header stays in
                                // readBuffer and is copied into msgBuffer together with the body.
                                byte[] head = new byte[8];
                                readBuffer.mark();
                                readBuffer.get(head);
                                readBuffer.reset();
                                int bodyLength = ByteBuffer2.readIntAt(head, 4);
                                // A negative length, or one that would overflow 8 + length, drops
                                // the partial frame and breaks the session.
                                if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 8) {
                                    if (LogUtil2.isDebugEnabled()) {
                                        LogUtil2.debug(TAG, "Client: socket recv invalid message length " + bodyLength + ", BROKEN !");
                                    }
                                    msgLength = 0;
                                    msgBuffer = null;
                                    msgPosition = 0;
                                    session.broken = true;
                                    return result;
                                }
                                // Example: a body length of 100 gives msgLength 108 and a 108-byte
                                // buffer; a body of 1000000 bytes starts with a 262144-byte buffer
                                // that ensureMsgCapacity grows later.
                                msgLength = 8 + bodyLength;
                                msgBuffer = new byte[Math.min(msgLength, readBuffer.capacity())];
                                msgPosition = 0;
                            }

                            LogUtil2.debug(TAG, "curMsgLength = " + msgLength);

                            {
                                // Copies as much of the frame as this read holds. Example:
                                // msgLength 108, msgPosition 0 and 50 bytes remaining copy 50
                                // bytes; the frame is not complete, so the loop breaks and the
                                // other 58 bytes come in a later read.
                                int count = Math.min(msgLength - msgPosition, readBuffer.remaining());
                                ensureMsgCapacity(msgPosition + count);
                                int pp = readBuffer.position();
                                readBuffer.get(msgBuffer, msgPosition, count);
                                msgPosition += readBuffer.position() - pp;
                            }
                            if (msgPosition == msgLength) {
                                Message2 m = null;

                                // 解析消息

                                try {
                                    // A parse failure is logged and the frame is thrown away,
                                    // while finally resets the parser state in either case so the
                                    // next frame starts cleanly.
                                    m = MessageFactory.parse(msgBuffer, 0, msgLength);
                                } catch (final Throwable t) {
                                    if (LogUtil2.isDebugEnabled()) {
                                        LogUtil2.debug(TAG, "**** Exception while reading message !", t);
                                    }
                                } finally {
                                    msgLength = 0;
                                    msgBuffer = null;
                                    msgPosition = 0;
                                }

                                // 放入接收队列
                                if (m != null) {
                                    // The worker does not signal the main thread, so the message
                                    // waits for the next handleMessages call.
                                    synchronized (queueLock) {
                                        LogUtil2.debug(TAG, "receive message: " + m.getClass().getSimpleName() + "=" + m.toJson());
                                        receivedMessages.add(m);
                                    }
                                }
                            } else {
                                // 消息尚未接收完整，等待下次读取
                                LogUtil2.debug(TAG, "curMsgPosition/curMsgLength =  " + msgPosition + "/" + msgLength);
                                break;
                            }
                        }

                        // compact moves the fewer than 8 leftover bytes to the front and puts the
                        // buffer back in write mode for the next read; the result of 1 makes the
                        // worker poll again after 1 ms.
                        readBuffer.compact();
                        result = 1;
                    }
                } else {
                    keys.clear();
                    return 16;
                }
            }
        }
        return result;
    }

    /**
     * 外部调用的发送方法
     */
    public long sendMsg(final Message2 message) {
        LogUtil2.debug(TAG, "sendMsg " + message.getClass().getSimpleName() + "=" + message.toJson());

        long byteSent = -1;

        // The whole send runs under sendLock, so it cannot interleave with connect2 replacing the
        // session, and concurrent senders write whole messages one after another.
        synchronized (sendLock) {
            if (socketSession != null) {
                byte[] data = null;
                do {
                    try {
                        if (LogUtil2.isDebugEnabled()) {
                            LogUtil2.debug(TAG, "send message");
                        }
                        // If serialize throws, data stays null and write rejects it with -1, so
                        // the failure is reported like a failed write.
                        data = message.serialize();
                        break;
                    } catch (final Throwable t) {
                        if (LogUtil2.isErrorEnabled()) {
                            LogUtil2.error(TAG, "Client: " + message.toString() + " send with Exception !", t);
                        }
                        MyApplication.getInstance().sendBroadcast(new Intent("cn.evvinix.run.action.Connector.CONNECTOR_DISCONNECTED"));
                    }
                } while (false);

                byteSent = socketSession.write(data);
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "Client: send bytes size =" + byteSent);
                }
                if (byteSent == -1) {
                    MyApplication.getInstance().sendBroadcast(new Intent("cn.evvinix.run.action.Connector.CONNECTOR_DISCONNECTED"));
                } else {
                    LogUtil2.debug(TAG, "Client:send successfully");
                    TimeoutListener timeoutListener = message.getListener();
                    // A timer is armed only for a positive timeout, counted in seconds. If nothing
                    // cancels it, onAck is called on the main thread with the request id and a
                    // null message. Example: a timeout of 5 gives onAck(id, null) after 5 s, sent
                    // to whichever listener is set when the timer fires.
                    if (timeoutListener != null && timeoutListener.timeout > 0) {
                        LogUtil2.debug(TAG, "subscribe timeout " + timeoutListener.timeout);
                        // 超时后在主线程以空消息通知 ack 失败
                        Subscription sub = Observable.timer(timeoutListener.timeout, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        LogUtil2.debug(TAG, "request timeout " + timeoutListener.timeout + " thread " + Thread.currentThread().getName());
                                        if (listener != null) {
                                            listener.onAck(message.getId(), null);
                                        }
                                    }
                                });
                        if (timeoutSubscriptions == null) {
                            timeoutSubscriptions = new ArrayMap<>();
                        }
                        // Keyed by request id; disconnect cancels all of them.
                        timeoutSubscriptions.put(message.getId(), sub);
                    }
                }
            } else {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "Client: "
                            + message.toString()
                            + " not send : SOCKET_INSTANCE "
                            + (socketSession == null ? "is NULL" : "not connected") + " !");
                }
                MyApplication.getInstance().sendBroadcast(new Intent("cn.evvinix.run.action.Connector.CONNECTOR_DISCONNECTED"));
            }
        }

        // 认为发送失败，通知 ack 失败
        if (byteSent <= 0) {
            synchronized (queueLock) {
                failedAckIds.add(message.getId());
            }
        }

        return byteSent;
    }

    /**
     * Only 1 Message Listener can be present
     */
    public void setListener(final MessageHandler l) {
        // Replaces any earlier handler; timers already armed report to the new one, because they
        // read the field when they fire.
        listener = l;
    }

    /**
     * 在UI线程中处理Socket的状态变化
     */
    public void handleSocketState(final boolean bNotify) {
        // The flags are first checked on an unlocked snapshot, then checked again on the live
        // session under sendLock, since the worker or connect2 may change them in between.
        final SocketSession session = socketSession;

        if (session != null) {
            if (session.broken || (session.connecting && session.connected)) {
                synchronized (sendLock) {
                    if (socketSession != null) {
                        if (socketSession.broken) {
                            if (LogUtil2.isDebugEnabled()) {
                                LogUtil2.debug(TAG, "Client: socket [" + socketSession.host + ":" + socketSession.port + "] is Closed !");
                            }

                            // A broken session is torn down: disconnect closes it and cancels the
                            // timeout timers, the static reference is cleared, and the handler
                            // drops its ack listeners. Until connect2 runs again, sendMsg finds no
                            // session and reports each send as failed.
                            socketSession.active = false;
                            disconnect();
                            socketSession = null;

                            if (listener != null) {
                                listener.clearAckListeners();
                            }
                            if (bNotify) {
                                MyApplication.getInstance().sendBroadcast(new Intent("cn.evvinix.run.action.Connector.CONNECTOR_DISCONNECTED"));
                            }
                        } else if (socketSession.connecting
                                && socketSession.connected) {
                            if (LogUtil2.isDebugEnabled()) {
                                LogUtil2.debug(TAG, "Client: socket is connected !");
                            }
                            // Becoming active moves doSelect to its read branch and makes
                            // isConnected return true.
                            socketSession.connecting = false;
                            socketSession.active = true;
                            if (bNotify) {
                                MyApplication.getInstance().sendBroadcast(new Intent("cn.evvinix.run.action.Connector.CONNECTOR_CONNECTED"));
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean connect2(String ip, int port) {
        LogUtil2.debug(TAG, "[ip] = " + ip + "[port] = " + port);
        // An empty ip throws IllegalArgumentException; the port is checked only by
        // InetSocketAddress, which rejects values outside 0 to 65535.
        if (TextUtils.isEmpty(ip)) {
            throw new IllegalArgumentException("ip can not be empty");
        }
        if (!running) {
            /* 线程结束后需要重新启动的情况 */
        }

        synchronized (sendLock) {
            // 同一地址的会话已存在时直接复用
            if (socketSession != null && socketSession.matches(ip, port)) {
                if (socketSession.active) {
                    return true;
                }
                if (socketSession.connecting) {
                    sendLock.notifyAll();
                    return true;
                }
            }

            // 关闭旧会话
            disconnect();

            // The new session starts with connecting set, so the worker's next doSelect opens and
            // connects it.
            socketSession = null;

            socketSession = new SocketSession(ip, port);
            socketSession.connecting = true;

            // Starts WorkerThread which holds the objects for connection lifetime management
            startWorker();

            sendLock.notifyAll();
        }

        // Returns true before any connection exists; the result arrives later as a broadcast and
        // as the state change in handleSocketState.
        return true;
    }

    public void disconnect() {
        // Closes the session but leaves socketSession set; close marks it broken, so
        // handleSocketState later clears it.
        synchronized (sendLock) {
            // 关闭当前会话
            if (socketSession != null) {
                socketSession.close();
            }
        }

        // Cancelling the timers means requests still in flight get no null onAck from a timeout.
        if (timeoutSubscriptions != null && timeoutSubscriptions.size() > 0) {
            Iterator<Subscription> it = timeoutSubscriptions.values().iterator();
            while (it.hasNext()) {
                Subscription subscription = it.next();
                unsubscribeTimeout(subscription);
            }
            timeoutSubscriptions.clear();
        }
    }

    /**
     * This method is thread save
     */
    public boolean isConnected() {
        // Reads the static field once, so the null check and the flag read see the same session.
        final SocketSession tempSession = socketSession;
        return tempSession != null && tempSession.active;
    }

    /**
     * 消息处理流程入口，需要UI线程顺序执行
     */
    public void handleMessages() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("该方法需要在UI线程执行");
        }
        while (!receivedMessages.isEmpty()) {
            LogUtil2.warn(TAG, "handle msg in queue");

            final Message2 m;

            synchronized (queueLock) {
                m = receivedMessages.remove(0);
            }

            // 收到回复后取消对应请求的超时订阅
            if (timeoutSubscriptions != null && timeoutSubscriptions.containsKey(m.getTimestamp())) {
                LogUtil2.debug(TAG, "src msg id = " + m.getTimestamp());
                Subscription sub = timeoutSubscriptions.remove(m.getTimestamp());
                unsubscribeTimeout(sub);
            }

            if (listener != null) {
                listener.dispatch(m);
            } else {
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error(TAG, "[ERROR] no handler for message " + m.toString());
                }
            }
        }

        // Failed sends are then reported as onAck(id, null), the same signal a timeout gives;
        // afterwards handleSocketState runs with broadcasts enabled.
        while (!failedAckIds.isEmpty()) {
            LogUtil2.warn(TAG, "handle msg in fail ack queue");

            final long ackId;

            synchronized (queueLock) {
                ackId = failedAckIds.remove(0);
            }

            if (listener != null) {
                listener.onAck(ackId, null);
            }
        }

        // 处理Socket状态变化
        handleSocketState(true);
    }

    public static interface Listener {

        public void onStart();

        public void onStop();

        String getName2();
    }

    /**
     * Supplies getName2 from the constructor argument and leaves onStart and onStop to subclasses.
     */
    public static abstract class NamedListener implements Listener {
        private String name;

        public NamedListener(String name) {
            this.name = name;
        }

        @Override
        public String getName2() {
            return name;
        }
    }

    /**
     * Creates the single instance lazily under the class lock; startWorker also goes through it to
     * build the inner WorkerThread.
     */
    public static SocketConnector getInstance() {
        if (instance == null) {
            synchronized (SocketConnector.class) {
                if (instance == null) {
                    instance = new SocketConnector();
                }
            }
        }

        return instance;
    }
}
