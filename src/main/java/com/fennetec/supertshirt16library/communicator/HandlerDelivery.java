/*
 * Delivers outcomes on the thread of the given Handler, which RequestQueue's default constructor
 * ties to the main looper, so callbacks run there rather than on the dispatch thread. Each post
 * wraps the request and a Response in a runnable; an error becomes a Response holding only the
 * error. At run time the runnable checks cancellation, invokes one callback, then calls finish to
 * take the request out of its queue.
 */
package com.fennetec.supertshirt16library.communicator;

import android.os.Handler;

import java.util.concurrent.Executor;

public class HandlerDelivery implements Delivery {
    private final Executor executor;

    public HandlerDelivery(final Handler handler) {
        // Adapts the Handler to an Executor. Each command is queued with post and runs later, in
        // the order posted.
        executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    @Override
    public void postResponse(Request request, Response response) {
        postResponse(request, response, null);
    }

    public void postResponse(Request request, Response response, Runnable runnable) {
        request.markDelivered();
        executor.execute(new DeliveryRunnable(request, response, runnable));
    }

    @Override
    public void postError(Request request, CommunicatorException error) {
        Response response = Response.fromError(error);
        executor.execute(new DeliveryRunnable(request, response, null));
    }

    private class DeliveryRunnable implements Runnable {
        private final Request request;
        private final Response response;
        private final Runnable onDone;

        public DeliveryRunnable(Request request, Response response, Runnable onDone) {
            this.request = request;
            this.response = response;
            this.onDone = onDone;
        }

        @Override
        public void run() {
            if (request.isCanceled()) {
                request.finish();
                return;
            }

            // Success is decided by the error field alone, so a Response with null data still goes
            // to the success callback.
            if (response.isSuccess()) {
                request.deliverResponse(response.data);
            } else {
                request.deliverError(response.error);
            }

            request.finish();

            if (onDone != null) {
                onDone.run();
            }
        }
    }
}
