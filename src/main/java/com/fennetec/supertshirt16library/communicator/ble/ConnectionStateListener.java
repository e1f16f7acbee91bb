/*
 * Callback that receives each link stage a device object reports.
 */
package com.fennetec.supertshirt16library.communicator.ble;

public interface ConnectionStateListener {
    void onConnectionStateChanged(ConnectionState connectionState);
}
