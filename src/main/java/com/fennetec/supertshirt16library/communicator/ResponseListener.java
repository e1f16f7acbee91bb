/*
 * Receives a BLE connection's reply bytes or its failure for one sent message.
 */
package com.fennetec.supertshirt16library.communicator;

import com.fennetec.supertshirt16library.ByteBuilder;

public interface ResponseListener {
    void onResponse(ByteBuilder response);
    void onError(CommunicatorException error);
}
