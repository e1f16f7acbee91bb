/*
 * Sends a Request, either waiting for its Response or without awaiting any reply.
 */
package com.fennetec.supertshirt16library.communicator;

public interface Communicator {
    Response send(Request request) throws CommunicatorException;
    void sendAsync(Request request) throws CommunicatorException;
}
