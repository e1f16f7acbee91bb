/*
 * Hands a finished request's response or error back to its callbacks.
 */
package com.fennetec.supertshirt16library.communicator;

public interface Delivery {
    public void postResponse(Request request, Response response);

    public void postError(Request request, CommunicatorException error);
}
