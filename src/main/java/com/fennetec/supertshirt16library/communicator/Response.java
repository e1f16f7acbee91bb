/*
 * Holds either reply bytes or a CommunicatorException. The byte constructors leave error null and
 * the error constructor leaves data null, so isSuccess, which checks only error, tells the two
 * apart. Request invokes the two callback interfaces on delivery.
 */
package com.fennetec.supertshirt16library.communicator;

import com.fennetec.supertshirt16library.ByteBuilder;

public class Response {
    public final ByteBuilder data;
    public final CommunicatorException error;

    public Response(byte[] data) {
        this(new ByteBuilder(data));
    }

    public Response(ByteBuilder data) {
        this.data = data;
        this.error = null;
    }

    public Response(CommunicatorException error) {
        this.data = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public static Response fromError(CommunicatorException error) {
        return new Response(error);
    }

    public interface ErrorCallback {
        void onError(CommunicatorException error);
    }

    public interface SuccessCallback {
        void onSuccess(ByteBuilder response);
    }
}
