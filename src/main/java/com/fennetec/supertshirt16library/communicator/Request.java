/*
 * Carries one LED packet and optional success and error callbacks through the queue.
 * RequestQueue.add links the request to the queue and assigns an increasing sequence. compareTo
 * uses that sequence, so the priority queue hands requests out in the order they were added. Which
 * constructor was used, not whether the callbacks are non-null, decides whether the dispatcher
 * waits for a reply. finish removes the request from its queue, and does nothing before add.
 */
package com.fennetec.supertshirt16library.communicator;

import android.os.SystemClock;

import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.ledprotocol.LedPacket;

public class Request implements Comparable{
    private RequestQueue requestQueue;

    /** Whether or not this request has been canceled. */
    private boolean canceled = false;

    /** Whether this request has had a response delivered for it. */
    private boolean delivered = false;

    private Integer sequence;
    private long startTime = 0L;
    /**
     * Longest wait in milliseconds for a reply during BlockingCommunicator.send.
     */
    private long timeoutMs = 1000L;

    private final Response.SuccessCallback successCallback;
    private final Response.ErrorCallback errorCallback;
    private final LedPacket command;
    private final boolean callbacksEnabled;

    public Request(LedPacket command) {
        // A request built this way is sent with sendAsync, and no reply is awaited.
        this.callbacksEnabled = false;
        this.command = command;
        this.successCallback = null;
        this.errorCallback = null;
    }

    public Request(LedPacket command,
                   Response.SuccessCallback successCallback,
                   Response.ErrorCallback errorCallback) {
        // Set true even when both callbacks are null, so the dispatcher still sends blocking and
        // strips the reply.
        this.callbacksEnabled = true;
        this.command = command;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    public LedPacket getCommand() {
        return this.command;
    }

    public boolean hasCallbacks() {
        return callbacksEnabled;
    }

    public void finish() {
        if (requestQueue != null)
            requestQueue.remove(this);
    }

    public void markStartTime() {
        startTime = SystemClock.elapsedRealtime();
    }

    public Request setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
        return this;
    }

    /**
     * Sets the sequence number of this request.  Used by {@link RequestQueue}.
     */
    public final Request setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    /**
     * Returns true if this request has been canceled.
     */
    public boolean isCanceled() {
        return canceled;
    }

    public void markDelivered() {
        this.delivered = true;
    }

    public void deliverError(CommunicatorException error) {
        if (errorCallback != null) {
            errorCallback.onError(error);
        }
    }

    public void deliverResponse(ByteBuilder data) {
        if (successCallback != null) {
            successCallback.onSuccess(data);
        }
    }

    /**
     * A subclass can override this to map the error before delivery; the base returns it
     * unchanged.
     */
    protected CommunicatorException parseError(CommunicatorException error) {
        return error;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Compare two requests by sequence.
     */
    public int compareSequence(Request other) {
        // Negative when this request was added first; for example, sequence 3 against 5 gives -2.
        // Both requests must have been added, since sequence is an Integer that stays null until
        // setSequence and is unboxed here.
        return sequence - other.sequence;
    }

    @Override
    public int compareTo(Object o) {
        return compareSequence((Request) o);
    }
}
