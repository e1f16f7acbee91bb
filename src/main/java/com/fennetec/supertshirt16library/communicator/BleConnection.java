/*
 * Abstracts a Bluetooth LE link. sendMessage returns false on failure and is passed a null
 * listener when no reply is awaited.
 */
package com.fennetec.supertshirt16library.communicator;

import android.support.annotation.NonNull;

import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.communicator.ble.ConnectionState;

public interface BleConnection {
    boolean sendMessage(@NonNull ByteBuilder message, ResponseListener listener);

    ConnectionState getConnectionState();

    String getMacAddress();
}
