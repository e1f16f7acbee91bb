/*
 * Reasons a request to the device can fail: no link, timeout, send or reply errors, reclaimed
 * context or resources, unsupported device, or unknown.
 */
package com.fennetec.supertshirt16library.communicator.ble;

public enum RequestError {
    /**
     * 未连接
     */
    NO_CONNECTION,

    /**
     * 请求超时
     */
    TIMEOUT,

    /**
     * 发送错误
     */
    ERROR_SEND,

    /**
     * 响应错误
     */
    ERROR_RESPONSE,

    /**
     * 上下文回收
     */
    CONTEXT_RECYCLED,

    /**
     * 资源回收
     */
    RESOURCE_RECYCLED,

    /**
     * 不支持的设备
     */
    UNSUPPORTED_DEVICE,

    /**
     * 未知错误
     */
    UNKNOWN
}
