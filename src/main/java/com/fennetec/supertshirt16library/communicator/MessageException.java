package com.fennetec.supertshirt16library.communicator;

/**
 * Keeps the message in its own private field rather than passing it to the superclass.
 */
public class MessageException extends CommunicatorException {
    private String message;

    public MessageException() {
    }

    public MessageException(String message) {
        this.message = message;
    }
}
