/*
 * Base checked exception for every send failure, optionally wrapping a cause.
 */
package com.fennetec.supertshirt16library.communicator;

public class CommunicatorException extends Exception {

    public CommunicatorException() {
    }

    public CommunicatorException(Throwable cause) {
        super(cause);
    }
}
