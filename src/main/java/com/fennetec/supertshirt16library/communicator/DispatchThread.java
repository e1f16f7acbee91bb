/*
 * Runs one background loop that takes requests from the priority queue in sequence order and sends
 * each through the Communicator. Requests with callbacks are sent blocking, and their response or
 * error goes to Delivery. Requests without callbacks go through sendAsync, and only their failures
 * reach Delivery. quit sets a flag and interrupts the thread, which ends the loop while it waits
 * on take.
 */
package com.fennetec.supertshirt16library.communicator;

import android.os.Process;

import com.fennetec.supertshirt16library.Logger;

import java.util.concurrent.BlockingQueue;

public class DispatchThread extends Thread {
    /** The queue of requests to service. */
    private final BlockingQueue<Request> requestQueue;

    /** Used to deliver responses and errors. */
    private final Delivery delivery;

    /** Used for telling us to die. */
    private volatile boolean quitRequested = false;

    private final Communicator communicator;

    public DispatchThread(Communicator communicator, BlockingQueue<Request> queue, Delivery delivery) {
        this.requestQueue = queue;
        this.delivery = delivery;
        this.communicator = communicator;
    }

    public void quit() {
        quitRequested = true;
        interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            Request request;
            try {
                // Blocks until a request is queued. PriorityBlockingQueue orders by
                // Request.compareTo, so the lowest sequence number, the earliest add, comes out
                // first.
                request = requestQueue.take();
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (quitRequested) {
                    return;
                }
                continue;
            }
            try {
                if (request.isCanceled()) {
                    request.finish();
                    continue;
                }

                if (request.hasCallbacks()) {
                    // Read before sending so the strip count matches the command actually sent.
                    // For example, a 5-byte command with a 12-byte reply leaves 7 bytes for the
                    // success callback.
                    int strip = request.getCommand().getLength();
                    Response response = communicator.send(request);
                    // 删除响应开头与命令长度相同的字节
                    if (response != null && response.data != null && strip > 0) {
                        response.data.delete(0,strip);
                    }
                    request.markDelivered();
                    delivery.postResponse(request, response);

                } else {
                    communicator.sendAsync(request);
                }

            } catch (NoConnectionException | ResponseTimeoutException | MessageException | ProtocolException ex) {
                // 产生错误
                deliverError(request, ex);
            } catch (Exception ex) {
                Logger.logException(ex, "Unhandled exception %s", ex.toString());
                delivery.postError(request, new CommunicatorException(ex));
            }
        }
    }

    private void deliverError(Request request, CommunicatorException error) {
        CommunicatorException deliverError = request.parseError(error);
        delivery.postError(request, deliverError);
    }
}
