/*
 * Builds a blocking communicator over a BLE connection, and a request queue whose dispatch thread
 * is already started, so added requests are processed without a further start call.
 */
package com.fennetec.supertshirt16library.communicator;

import android.content.Context;
import android.support.annotation.NonNull;

public class CommunicatorFactory {
    public static Communicator createCommunicator(BleConnection connection) {
        return new BlockingCommunicator(connection);
    }

    public static RequestQueue createRequestQueue(@NonNull Context context, Communicator communicator) {
        final RequestQueue requestQueue = new RequestQueue(context, communicator);
        requestQueue.start();
        return requestQueue;
    }
}
