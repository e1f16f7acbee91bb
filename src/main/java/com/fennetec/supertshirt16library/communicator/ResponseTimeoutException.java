/*
 * Thrown by a blocking send when neither a response nor an error arrives before the request's
 * timeout.
 */
package com.fennetec.supertshirt16library.communicator;

public class ResponseTimeoutException extends CommunicatorException {
}
