package com.fennetec.supertshirt16library.communicator;

/**
 * Keeps the message in its own private field, which getMessage returns.
 */
public class MessageException extends CommunicatorException {
    private String message;

    public MessageException() {
    }

    public MessageException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
