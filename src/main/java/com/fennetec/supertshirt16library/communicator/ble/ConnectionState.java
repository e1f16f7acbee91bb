/*
 * Stages of a device link, from disconnected to service found.
 */
package com.fennetec.supertshirt16library.communicator.ble;

public enum ConnectionState {
    /**
     * 未连接
     */
    DISCONNECTED,

    /**
     * 已连接
     */
    CONNECTED,

    /**
     * 已连接并找到服务
     */
    SERVICE_FOUND
}
