/*
 * Thrown when there is no connection or it is not in the CONNECTED state.
 */
package com.fennetec.supertshirt16library.communicator;

public class NoConnectionException extends CommunicatorException {
}
