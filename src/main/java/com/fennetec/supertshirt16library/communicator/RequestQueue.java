/*
 * Owns the priority queue, the sequence counter and the one DispatchThread that serves them. add
 * stamps each request with the next sequence, starting at 1, and queues it. start replaces any
 * running dispatcher with a new one over the same queue, so requests already queued are kept.
 */
package com.fennetec.supertshirt16library.communicator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {

    private AtomicInteger sequenceGenerator = new AtomicInteger();
    private final PriorityBlockingQueue<Request> queue = new PriorityBlockingQueue<>();
    private final Communicator communicator;
    private final Context context;

    /** The dispatch thread. */
    private DispatchThread dispatcher;

    /** The response delivery interface. */
    private final Delivery delivery;

    public RequestQueue(Context context, Communicator communicator, Delivery delivery) {
        this.context = context;
        this.communicator = communicator;
        this.delivery = delivery;
    }

    public RequestQueue(Context context, Communicator communicator) {
        // Defaults to delivering on the main thread's looper.
        this(context, communicator, new HandlerDelivery(new Handler(Looper.getMainLooper())));
    }

    public void start() {
        // Asks the old thread to quit before creating the new one. quit only sets a flag and
        // interrupts, so a send already running on the old thread can still finish.
        stop();
        dispatcher = new DispatchThread(communicator, queue, delivery);
        dispatcher.start();
    }

    public void stop() {
        if (dispatcher != null) {
            dispatcher.quit();
        }
    }

    public int nextSequence() {
        return sequenceGenerator.incrementAndGet();
    }

    public Request add(Request request) {
        request.setRequestQueue(this);
        request.setSequence(nextSequence());

        queue.add(request);
        return request;
    }

    void remove(Request request) {
        queue.remove(request);
    }
}
