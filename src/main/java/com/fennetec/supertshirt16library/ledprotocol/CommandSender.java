/*
 * Sends one LED packet through a static RequestQueue and turns the outcome into a ResultListener
 * call: a reply is parsed according to the requested boxed type, and communicator exceptions are
 * mapped to RequestError values. Each instance wraps one Request built in its constructor, and
 * execute enqueues it so the queue can later invoke the callbacks. The queue is created lazily
 * from the first connection passed to the constructor and then reused by every instance until
 * releaseManager clears it.
 */
package com.fennetec.supertshirt16library.ledprotocol;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.communicator.BleConnection;
import com.fennetec.supertshirt16library.communicator.CommunicatorException;
import com.fennetec.supertshirt16library.communicator.CommunicatorFactory;
import com.fennetec.supertshirt16library.communicator.MessageException;
import com.fennetec.supertshirt16library.communicator.NoConnectionException;
import com.fennetec.supertshirt16library.communicator.ProtocolException;
import com.fennetec.supertshirt16library.communicator.Request;
import com.fennetec.supertshirt16library.communicator.RequestQueue;
import com.fennetec.supertshirt16library.communicator.Response;
import com.fennetec.supertshirt16library.communicator.ResponseTimeoutException;
import com.fennetec.supertshirt16library.communicator.ble.RequestError;

public class CommandSender<T> {
    /**
     * Matched by identity against Boolean, Byte, Short, Integer, Long and ByteBuilder; Void builds
     * a request without callbacks, and any other type yields UNKNOWN on reply.
     */
    Class<T> responseType;
    final ResultListener<T> listener;
    private Request request;
    private long timeoutMillis = 1000;
    private static RequestQueue manager;

    Context context;

    private static final String TAG = CommandSender.class.getSimpleName();

    /**
     * Each branch pairs a parser with its own class, so the unchecked cast to T matches the
     * requested type.
     */
    final Response.SuccessCallback responseCallback = new Response.SuccessCallback() {

        @Override
        public void onSuccess(ByteBuilder packet) {
            try {
                if (responseType == Boolean.class) {
                    Boolean result = LedResponseParser.parseBoolean(packet);
                    if (listener != null)
                        listener.onResponse((T) result);
                } else if (responseType == Byte.class) {
                    Byte result = LedResponseParser.parseByte(packet);
                    if (listener != null)
                        listener.onResponse((T) result);
                } else if (responseType == Short.class) {
                    Short result = LedResponseParser.parseShort(packet);
                    if (listener != null)
                        listener.onResponse((T) result);
                } else if (responseType == Integer.class) {
                    Integer result = LedResponseParser.parseInteger(packet);
                    if (listener != null)
                        listener.onResponse((T) result);
                } else if (responseType == Long.class) {
                    Long result = LedResponseParser.parseLong(packet);
                    if (listener != null)
                        listener.onResponse((T) result);
                } else if (responseType == ByteBuilder.class) {
                    ByteBuilder result = LedResponseParser.parseBuilder(packet);
                    if (listener != null)
                        listener.onResponse((T) result);
                } else {
                    notifyUnknownError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyUnknownError();
            }
        }
    };

    final Response.ErrorCallback errorCallback = new Response.ErrorCallback() {

        @Override
        public void onError(CommunicatorException error) {
            if (error instanceof ResponseTimeoutException) {
                notifyError(RequestError.TIMEOUT);
            } else if (error instanceof NoConnectionException) {
                notifyError(RequestError.NO_CONNECTION);
            } else if (error instanceof MessageException) {
                notifyError(RequestError.ERROR_SEND);
            } else if (error instanceof ProtocolException) {
                notifyError(RequestError.UNSUPPORTED_DEVICE);
            } else {
                notifyUnknownError();
            }
        }

    };

    private void notifyUnknownError() {
        notifyError(RequestError.UNKNOWN);
    }

    private void notifyError(RequestError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    Long startTime;

    /**
     * The context and corePeripheral are used only when no queue exists yet; otherwise just the
     * packet, type and listener matter.
     */
    public CommandSender(Context context, @NonNull BleConnection corePeripheral,
                         @NonNull LedPacket packet, @NonNull Class<T> c,
                         @NonNull ResultListener<T> listener) {
        this.context = context;
        this.responseType = c;
        this.listener = listener;

        // The request queue is shared by all senders until released
        if (manager == null) {
            // Built only when the field is null, so the connections given to later senders do not
            // change which device the queue talks to.
            manager = CommunicatorFactory.createRequestQueue(
                    context,
                    CommunicatorFactory.createCommunicator(corePeripheral)
            );
        }

        // Requests without a response type expect no answer
        if (c != Void.class)
            request = new Request(packet, responseCallback, errorCallback);
        else
            request = new Request(packet);
    }

    /**
     * Reads the static queue directly, so it relies on a queue still being present; a sender built
     * before releaseManager and executed after it finds none.
     */
    public void execute() {
        startTime = SystemClock.elapsedRealtime();
        manager.add(request);
    }

    public static void releaseManager() {
        // Only drops the reference; the next constructor call creates a new queue.
        manager = null;
    }

}
