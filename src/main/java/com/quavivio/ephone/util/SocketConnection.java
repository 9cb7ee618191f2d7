/*
 * Keeps one TCP client connection to a host and port and runs a request/reply exchange over it
 * with two background threads. sendData queues a SendData under mLock. The work thread writes it
 * to the socket and parks it in backupQueue. The receive thread cuts the byte stream into frames
 * whose size comes from bytes 2 and 3, and matches each frame to a parked request by message id
 * and protocol number. Unanswered requests are resent on a timer and finally reported through
 * Callback.onSendFailed. connectedState gates both threads: they only do I/O while it is 0, and
 * reconnect opens a fresh socket that they pick up without being restarted.
 */
package com.quavivio.ephone.util;

import android.os.Process;
import android.util.Log;

import com.quavivio.ephone.service.ClientHandler;
import com.quavivio.ephone.service.SendData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.LinkedList;

public class SocketConnection implements Runnable {
    public static final String TAG = "SocketConnection";
    private RecvThread mRecvThread;
    private WorkThread mWorkThread;
    private NetWorkManager mNetWorkManager;
    private ClientHandler mClientHandler;
    private Socket mSocket;
    private DataInputStream mSocketReader;
    private DataOutputStream mSocketWriter;

    private String mHost;
    private int mPort;
    private int mTimeout;

    /**
     * Requests accepted by sendData but not yet written. The work thread drains it from the head;
     * it is guarded by mLock.
     */
    private LinkedList<SendData> requestQueue;

    /**
     * Requests written at least once and still waiting for a matching reply. consume removes them
     * on a match and the work thread removes them after the last retry; it is guarded by mLock.
     */
    private LinkedList<SendData> backupQueue;

    /**
     * Set only by stop. Both thread loops test it on every pass, and it is what ends them after an
     * interrupt, because a caught InterruptedException clears the thread's interrupt flag.
     */
    private volatile boolean isDestroy = false;
    /**
     * 0 means the socket is connected and the threads may use the streams; -1 is the starting
     * value and the value after any failure or close.
     */
    private volatile int connectedState = -1;
    private Callback callback;
    /**
     * Guards both queues and the ClientHandler calls. It is also the monitor the work thread waits
     * on when it has nothing to do, and sendData notifies it.
     */
    private Object mLock = new Object();
    private String taskName;

    public SocketConnection(NetWorkManager netWorkManager) {
        mNetWorkManager = netWorkManager;
        mClientHandler = new ClientHandler();
        requestQueue = new LinkedList<SendData>();
        backupQueue = new LinkedList<SendData>();
    }

    /**
     * Stores the target for later reconnect calls; the connection is opened on a new thread, so
     * this returns before it succeeds or fails.
     */
    public void connect(String host, int port, int timeout) {
        mHost = host;
        mPort = port;
        mTimeout = timeout;
        reconnect();
    }

    /**
     * Opens a new socket each time on a new thread. The result arrives through onConnectSuccessed
     * or onConnectError(0), not through a return value.
     */
    public void reconnect() {
        new Thread(this).start();
    }

    /**
     * Runs on the thread started by reconnect. It sets up the socket, publishes its streams and
     * starts whichever worker threads are not alive.
     */
    @Override
    public void run() {
        try {
            mSocket = new Socket();
            mSocket.setKeepAlive(true);
            mSocket.setSendBufferSize(1024);
            mSocket.setReceiveBufferSize(1024);
            // close() waits up to 3 seconds for unsent data to go out before the socket is reset.
            mSocket.setSoLinger(true, 3);
            // 超过此设定时间没有收到服务器的数据包，则说明网络不正常
            mSocket.setSoTimeout(1000 * 20);
            // mTimeout limits only the connect attempt in milliseconds; reads are limited
            // separately by the 20 s SO_TIMEOUT above.
            mSocket.connect(new InetSocketAddress(mHost, mPort), mTimeout);
            mSocketWriter = new DataOutputStream(mSocket.getOutputStream());
            mSocketReader = new DataInputStream(mSocket.getInputStream());
            // Written after both stream fields. connectedState is volatile, so a thread that reads
            // 0 also sees the new streams, and the existing threads switch to them without
            // restarting.
            connectedState = 0;
            // A thread survives a reconnect unless it has ended. The receive thread ends itself
            // when the peer closes the stream, so that is the case in which a new one is started
            // here.
            if (mWorkThread == null || !mWorkThread.isAlive()) {
                mWorkThread = new WorkThread();
                mWorkThread.start();
            }
            if (mRecvThread == null || !mRecvThread.isAlive()) {
                mRecvThread = new RecvThread();
                mRecvThread.start();
            }
            if (getCallback() != null)
                getCallback().onConnectSuccessed();

        } catch (SocketException e) {
            // onConnectError(0) marks a failed connect attempt; failures on an open connection
            // report -1 instead.
            connectedState = -1;
            if (getCallback() != null)
                getCallback().onConnectError(0);
            Log.e(TAG, "on reconnect", e);
            Log.e(taskName, "on reconnect", e);
        } catch (IOException e) {
            connectedState = -1;
            if (getCallback() != null)
                getCallback().onConnectError(0);
            Log.e(TAG, "on reconnect", e);
            Log.e(taskName, "on reconnect", e);
        }
    }

    /**
     * 发送数据
     * 
     * @param data
     */
    public void sendData(SendData data) {
        // The liveness logs are diagnostics only; the request is queued even if no work thread is
        // running, and it is sent once one runs and connectedState is 0.
        synchronized (mLock) {
            if (mWorkThread != null) {
                Log.i(taskName, "WorkThread isAlive ："
                        + mWorkThread.isAlive());
            }

            if (mRecvThread != null) {
                Log.i(taskName, "RecvThread isAlive : "
                        + mRecvThread.isAlive());
            }
            // Registers the client before queueing, under the same lock that consume and the
            // failure path use to remove it.
            mClientHandler.addClient(data.messageId, data.clientCode);
            requestQueue.addLast(data);
            // Wakes the work thread if it is blocked in mLock.wait because both queues were empty.
            mLock.notify();
        }
    }

    /**
     * Closing does not stop the threads. With state -1 they idle until the next reconnect sets it
     * to 0 again. Each close step has its own try block, so a failure in one still lets the later
     * ones run.
     */
    public void closeConnection() {
        connectedState = -1;

        if (mSocketWriter != null) {
            try {
                mSocketWriter.flush();
                mSocketWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mSocketReader != null) {
            try {
                mSocketReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mSocket != null) {
            try {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isDestroy is set before the interrupts, so a thread woken from sleep or wait finds it true
     * and leaves its loop. A receive thread blocked in read is not woken by interrupt; closing the
     * socket makes that read throw SocketException, which also fires onConnectError(-1) before the
     * loop exits.
     */
    public void stop() {
        isDestroy = true;
        if (mWorkThread != null) {
            mWorkThread.interrupt();
        }

        if (mRecvThread != null) {
            mRecvThread.interrupt();
        }
        closeConnection();
    }

    /**
     * The work thread and consume dereference both queues, so while either thread still runs,
     * their next queue access throws.
     */
    public void destroy() {
        if (requestQueue != null) {
            requestQueue.clear();
            requestQueue = null;
        }
        if (backupQueue != null) {
            backupQueue.clear();
            backupQueue = null;
        }
        System.gc();
    }

    /**
     * Single sender. On each pass it moves at most one new request to backupQueue, checks the head
     * of backupQueue for a resend or a final failure, and blocks only when both queues are empty.
     */
    private class WorkThread extends Thread {
        public WorkThread() {
        }

        /**
         * tryTimes and sendTimestamp change only after a write that did not throw. A failed write
         * therefore neither counts as a try nor restarts the 40 s timer. The request stays in
         * backupQueue either way.
         */
        private void sendRequest(SendData data) {
            try {
                if (mNetWorkManager.isNetWorkConnected()) {
                    Log.d(TAG, "sendRequest()" + data.toString());
                    mSocketWriter.write(data.data);
                    mSocketWriter.flush();
                    data.tryTimes++;
                    data.sendTimestamp = System.currentTimeMillis();
                } else {
                    // With no network the bytes are not written, but the request is still in
                    // backupQueue, so it is resent by the 40 s check later.
                    connectedState = -1;
                    getCallback().onConnectError(-1);
                    Log.i(taskName,
                            "is not NetWorkConnected this is interrupt");
                }
            } catch (Exception e) {
                connectedState = -1;
                if (getCallback() != null)
                    getCallback().onConnectError(-1);
                e.printStackTrace();
                Log.i(taskName,
                        "is not NetWorkConnected Exception Exception Exception this is interrupt");
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            Log.d(TAG, "Socket work thread[" + getId() + "] " + getTaskName()
                    + " run...");
            Log.d(taskName, "Socket work thread[" + getId() + "] "
                    + getTaskName() + " run...");
            while (!isInterrupted() && !isDestroy()) {
                try {
                    // While disconnected the thread polls every 500 ms; queued requests stay in
                    // requestQueue until a reconnect sets the state to 0.
                    if (connectedState != 0) {
                        Thread.sleep(1000 / 2);
                        continue;
                    }

                    SendData next;
                    // The request enters backupQueue before it is written, so a reply that arrives
                    // right after the write finds it to match.
                    synchronized (mLock) {
                        next = requestQueue.poll();
                        if (next != null) {
                            backupQueue.addLast(next);
                        }
                    }
                    if (next != null) {
                        sendRequest(next);
                    }

                    // Only the head of backupQueue is checked, so later entries wait behind it. It
                    // is resent 40 s after its last successful send. tryTimes counts completed
                    // writes: it is 1 after the first send, 2 after the retry at 40 s and 3 after
                    // the retry at 80 s. 40 s later the head is reported through onSendFailed and
                    // removed.
                    SendData data;
                    synchronized (mLock) {
                        data = backupQueue.peek();
                    }
                    if (data != null) {
                        if (data.tryTimes < 3 || data.isSuccessed) {
                            long cur = System.currentTimeMillis();
                            if ((cur - data.sendTimestamp) >= 40 * 1000) {
                                Log.d(TAG,
                                        "System.currentTimeMillis(): "
                                                + System.currentTimeMillis()
                                                + ", sendTime"
                                                + data.sendTimestamp);
                                Log.d(TAG, "retry send data message id: "
                                        + data.messageId + ", protocolNo"
                                        + data.protocolNo);
                                Log.d(taskName, "retry send data message id: "
                                        + data.messageId + ", protocolNo"
                                        + data.protocolNo);
                                sendRequest(data);
                            }
                        } else if ((System.currentTimeMillis() - data.sendTimestamp) >= 40 * 1000) {
                            // Final failure: about 120 s after the first send, when tryTimes is 3.
                            // The entry is removed here and is never passed to onRecvData.
                            if (getCallback() != null)
                                getCallback().onSendFailed(data);
                            synchronized (mLock) {
                                mClientHandler.removeClient(data.messageId);
                                backupQueue.remove(data);
                            }
                            // Skips the empty-queue check and goes straight to the next pass.
                            continue;
                        }
                    }
                    // Blocks only when both queues are empty. A pending retry in backupQueue keeps
                    // the loop running so its timer is checked again.
                    synchronized (mLock) {
                        if (backupQueue.size() == 0
                                && requestQueue.size() == 0) {
                            Log.d(TAG,
                                    "work thread[" + getId() + "]"
                                            + getTaskName()
                                            + "backupQueue size is:"
                                            + backupQueue.size()
                                            + " requestQueue size is:"
                                            + requestQueue.size()
                                            + " : queue is empty just wait! ");
                            Log.d(taskName,
                                    "work thread[" + getId() + "]"
                                            + getTaskName()
                                            + "backupQueue size is:"
                                            + backupQueue.size()
                                            + " requestQueue size is:"
                                            + requestQueue.size()
                                            + " : queue is empty just wait! ");
                            // wait releases mLock, so sendData can enter, queue a request and
                            // notify this thread.
                            mLock.wait();
                            Log.d(TAG,
                                    "work thread[" + getId() + "]"
                                            + getTaskName()
                                            + "backupQueue size is:"
                                            + backupQueue.size()
                                            + " requestQueue size is:"
                                            + requestQueue.size()
                                            + " : queue is not empty,continue to running! ");
                            Log.d(taskName,
                                    "work thread[" + getId() + "]"
                                            + getTaskName()
                                            + "backupQueue size is:"
                                            + backupQueue.size()
                                            + " requestQueue size is:"
                                            + requestQueue.size()
                                            + " : queue is not empty,continue to running! ");
                        }
                    }
                } catch (Exception e1) {
                    // An InterruptedException from sleep or wait lands here with the interrupt
                    // flag cleared. The loop then exits only if isDestroy is set.
                    e1.printStackTrace();
                }
            }
            Log.d(TAG, "Socket work thread[" + getId() + "]" + getTaskName()
                    + " exit...");
            Log.d(taskName, "Socket work thread[" + getId() + "]" + getTaskName()
                    + " exit...");
        }
    }

    /**
     * Single reader. It turns the byte stream into whole frames and passes each one to consume.
     */
    private class RecvThread extends Thread {
        private byte[] buffer;
        /**
         * Bytes read but not yet part of a complete frame. They are carried across reads and
         * across read timeouts.
         */
        private byte[] pending = new byte[0];

        public RecvThread() {
            buffer = new byte[1024];
        }

        @Override
        public void run() {
            // Read thread
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            Log.d(TAG, "Socket recv thread[" + getId() + "]" + getTaskName()
                    + " run...");
            Log.d(taskName, "Socket recv thread[" + getId() + "]"
                    + getTaskName() + " run...");
            while (!isInterrupted() && !isDestroy()) {
                int length = 0;
                try {
                    if (connectedState == 0) {
                        // Reads up to 1024 bytes. A 20 s silence throws SocketTimeoutException,
                        // which is caught below and simply restarts the loop.
                        length = mSocketReader.read(buffer);
                        // After the peer closes, the thread exits instead of idling. run starts a
                        // new one on the next reconnect because this one is no longer alive.
                        if (length == -1) {
                            Log.d(TAG, "remote socket is closed");
                            Log.d(taskName, "remote socket is closed");
                            connectedState = -1;
                            if (getCallback() != null)
                                getCallback().onConnectError(-1);
                            break;
                        }
                        byte[] merged = new byte[pending.length + length];
                        System.arraycopy(pending, 0, merged, 0, pending.length);
                        System.arraycopy(buffer, 0, merged, pending.length, length);
                        pending = merged;
                        while (pending.length >= 4) {
                            // The frame size is the big-endian value of bytes 2 and 3 plus 6. For
                            // example, pending = {?, ?, 0x00, 0x0A, ...} gives 10 + 6 = 16. With
                            // 12 bytes buffered the loop breaks to wait for more. With 20 bytes
                            // the first 16 go to consume and 4 stay in pending.
                            int frameLength = (((pending[2] & 0xff) << 8) | (pending[3] & 0xff)) + 6;
                            if (pending.length < frameLength) {
                                break;
                            }
                            consume(Arrays.copyOf(pending, frameLength));
                            // Loops so that a single read holding several frames delivers all of
                            // them.
                            pending = Arrays.copyOfRange(pending, frameLength, pending.length);
                        }
                    } else {
                        // Leftover bytes belong to a connection that is gone, so they are dropped
                        // before a new connection's stream is parsed.
                        pending = new byte[0];
                        sleep(1000 / 2);
                    }
                } catch (SocketTimeoutException e) {
                    // 超时则继续
                    continue;
                } catch (EOFException e) {
                    // Marks the connection lost; the loop then idles in the else branch until a
                    // reconnect.
                    connectedState = -1;
                    if (getCallback() != null)
                        getCallback().onConnectError(-1);
                    e.printStackTrace();
                    continue;
                } catch (SocketException e) {
                    connectedState = -1;
                    if (getCallback() != null)
                        getCallback().onConnectError(-1);
                    e.printStackTrace();
                    continue;
                } catch (IOException e) {
                    // Other I/O errors leave connectedState unchanged, so the next pass reads the
                    // same stream again.
                    e.printStackTrace();
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            Log.d(TAG, "Socket recv thread[" + getId() + "]" + getTaskName()
                    + " exit...");
            Log.d(taskName, "Socket recv thread[" + getId() + "]" + getTaskName()
                    + " exit...");
        }

        /**
         * Parses the header, copies the frame and completes the first backupQueue entry with the
         * same message id and protocol number. A frame that matches no entry is logged and dropped
         * without a callback. It returns the frame size, or -1 if parsing throws. The caller
         * ignores the return value.
         */
        private int consume(byte source[]) {
            try {
                Log.d(TAG, "source:" + ProtocolUtil.bytesToHexString(source));
                Log.d(taskName, "source:" + ProtocolUtil.bytesToHexString(source));
                ByteArrayInputStream localBis = new ByteArrayInputStream(source);
                DataInputStream localDis = new DataInputStream(localBis);
                // The mark lets reset return to byte 0 so the whole frame, header included, is
                // copied out afterwards.
                localDis.mark(10);
                // Skips the first two bytes; the length field follows them.
                localDis.readChar();

                int length = localDis.readUnsignedShort();
                int msgid = localDis.readUnsignedShort();
                int protocolNo = localDis.readUnsignedByte();
                Log.d(TAG, "length:" + length + " msg id:" + msgid
                        + " protoco number:" + protocolNo);
                Log.d(taskName, "length:" + length + " msg id:" + msgid
                        + " protoco number:" + protocolNo);
                localDis.reset();
                int totalLength = length + 6;
                byte[] buffer = new byte[totalLength];
                localDis.read(buffer);
                localBis.close();
                localDis.close();

                // onRecvData runs while mLock is held, so sendData and the work thread's queue
                // steps wait until the callback returns.
                synchronized (mLock) {
                    for (int i = 0; i < backupQueue.size(); i++) {
                        SendData data = backupQueue.get(i);
                        if (data.messageId == msgid
                                && data.protocolNo == protocolNo) {
                            data.isSuccessed = true;
                            if (getCallback() != null) {
                                getCallback().onRecvData(buffer, data);
                                Log.d(TAG, "onRecvData()" + data.toString());
                            }
                            mClientHandler.removeClient(data.messageId);
                            backupQueue.remove(data);
                            break;
                        }
                    }
                }
                return totalLength;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    public NetWorkManager getNetWorkManager() {
        return mNetWorkManager;
    }

    public void setNetWorkManager(NetWorkManager mNetWorkManager) {
        this.mNetWorkManager = mNetWorkManager;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public LinkedList<SendData> getRequestQueue() {
        return requestQueue;
    }

    /**
     * Replacing a queue swaps what both threads and sendData use from then on; requests left in
     * the old list are no longer seen.
     */
    public void setRequestQueue(LinkedList<SendData> requestQueue) {
        this.requestQueue = requestQueue;
    }

    public LinkedList<SendData> getBackupQueue() {
        return backupQueue;
    }

    public void setBackupQueue(LinkedList<SendData> backupQueue) {
        this.backupQueue = backupQueue;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 0 while connected, -1 before the first connect and after any failure or close.
     */
    public int getConnectionState() {
        return connectedState;
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    /**
     * Every method is called on one of the background threads (the connect thread, the work thread
     * or the receive thread), never on the thread that called sendData or connect.
     */
    public interface Callback {
        void onRecvData(final byte[] data, final SendData sendDataBean);

        void onSendFailed(final SendData sendDataBean);

        void onConnectSuccessed();

        /**
         * 0 comes from a failed connect in run. -1 comes from a failed send, from missing network
         * at send time, or from losing the connection while reading.
         */
        void onConnectError(final int errorCode);
    }

}
