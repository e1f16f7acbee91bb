/*
 * Turns the callback-based BleConnection into a blocking call. send writes a packet, then parks
 * the calling thread on this object's monitor until the listener stores a response or an error, or
 * the request's timeout passes. The two AtomicReference slots are shared between the caller and
 * the listener and are cleared before each write. Only one send may therefore be in flight per
 * instance, which the single dispatch thread provides. sendAsync writes without a listener and
 * returns at once.
 */
package com.fennetec.supertshirt16library.communicator;

import android.os.SystemClock;

import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.Logger;
import com.fennetec.supertshirt16library.communicator.ble.ConnectionState;
import com.fennetec.supertshirt16library.ledprotocol.LedPacket;

import java.util.concurrent.atomic.AtomicReference;

public class BlockingCommunicator implements Communicator{
    private static final String TAG = BlockingCommunicator.class.getSimpleName();

    BleConnection connection;
    AtomicReference<Response> responseRef = new AtomicReference<>();
    AtomicReference<CommunicatorException> errorRef = new AtomicReference<>();

    public BlockingCommunicator(BleConnection connection) {
        this.connection = connection;
    }

    ResponseListener listener = new ResponseListener() {
        @Override
        public void onResponse(ByteBuilder response) {
            // The slot is set before notify, under the monitor, so a woken sender always finds it
            // filled.
            responseRef.set(new Response(response.toArray()));
            synchronized (BlockingCommunicator.this) {
                BlockingCommunicator.this.notify();
            }
        }

        @Override
        public void onError(CommunicatorException error) {
            errorRef.set(error);
            synchronized (BlockingCommunicator.this) {
                BlockingCommunicator.this.notify();
            }
        }
    };

    /**
     * 发送蓝牙数据，并等待响应
     * @param request 请求
     * @return 响应
     */
    @Override
    public Response send(Request request) throws CommunicatorException {
        long startTime = SystemClock.elapsedRealtime();
        request.markStartTime();

        LedPacket packet = request.getCommand();
        // Checked before anything is written. A missing or not-CONNECTED link fails at once with
        // NoConnectionException instead of waiting out the timeout.
        if (connection == null || connection.getConnectionState() != ConnectionState.CONNECTED) {
            logTiming("No Connection", packet.getContent().toHexString(), startTime);
            throw new NoConnectionException();
        }

        try {
            // Clears outcomes left by the previous call; without this, an earlier reply could be
            // returned for this request.
            responseRef.set(null);
            errorRef.set(null);

            // The connection may already have reported an error through the listener before
            // returning false, so that stored error is rethrown in preference to a bare
            // CommunicatorException.
            if (!connection.sendMessage(packet.getContent(), listener)) {
                if (errorRef.get() != null) {
                    throw errorRef.get();
                }

                throw new CommunicatorException();
            } else {
                synchronized (BlockingCommunicator.this) {
                    // Waits at most getTimeoutMs, 1000 ms by default, and only while both slots are
                    // empty, so an outcome stored before this point or a spurious wakeup does not
                    // end the wait wrongly. The outcome is decided from the slots after the wait.
                    long end = System.nanoTime() / 1000000 + request.getTimeoutMs();
                    for (long left = request.getTimeoutMs(); left > 0 && responseRef.get() == null
                            && errorRef.get() == null; left = end - System.nanoTime() / 1000000) {
                        wait(left);
                    }
                }
            }
        } catch (InterruptedException ex) {
            logTiming("Unknown Error", packet.getContent().toHexString(), startTime);
            throw new CommunicatorException(ex);
        }

        // A response wins if both slots are filled. With neither filled, the wait ran out and a
        // timeout is reported.
        Response response = responseRef.get();
        if (response != null) {
            // 确认操作成功

        } else if (errorRef.get() != null) {
            logTiming("Error occurred", packet.getContent().toHexString(), startTime);
            throw errorRef.get();
        } else {
            logTiming("Timeout Error", packet.getContent().toHexString(), startTime);
            throw new ResponseTimeoutException();
        }

        return response;
    }

    @Override
    public void sendAsync(Request request) throws CommunicatorException {
        long startTime = SystemClock.elapsedRealtime();
        request.markStartTime();

        LedPacket packet = request.getCommand();
        if (connection == null || connection.getConnectionState() != ConnectionState.CONNECTED) {
            logTiming("No Connection", packet.getContent().toHexString(), startTime);
            throw new NoConnectionException();
        }

        try {
            // Only the response slot is reset. No listener is passed, so nothing fills either slot
            // for this call.
            responseRef.set(null);

            if (!connection.sendMessage(packet.getContent(), null)) {
                throw new CommunicatorException();
            }
        } catch (Exception ex) {
            logTiming("Unknown Error", packet.getContent().toHexString(), startTime);
            throw new CommunicatorException(ex);
        }
    }

    /**
     * Logs the elapsed time since startTime, a label naming the failure kind and the packet as
     * hex. Only failure paths call it.
     */
    protected void logTiming(String type, String content, long startTime) {
        long endTime = SystemClock.elapsedRealtime();
        Logger.logVerbose(TAG + "(%s) %d ms to send %s", type, endTime - startTime, content);
    }
}
