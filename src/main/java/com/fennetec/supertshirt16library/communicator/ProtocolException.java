/*
 * Send failure type that DispatchThread passes through Request.parseError before delivery.
 */
package com.fennetec.supertshirt16library.communicator;

public class ProtocolException extends CommunicatorException {
}
