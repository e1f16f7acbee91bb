/*
 * Callback pair through which each asynchronous LED command reports either its parsed reply or a
 * RequestError.
 */
package com.fennetec.supertshirt16library.ledprotocol;

import com.fennetec.supertshirt16library.communicator.ble.RequestError;

public interface ResultListener<T> {
    void onResponse(T response);

    void onError(RequestError error);
}
