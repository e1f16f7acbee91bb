/*
 * Manages one Bluetooth LE GATT link to a device given by MAC address, sending request bytes by
 * writing one characteristic and routing the reply notification to the listener of that request.
 * connect() first closes any previous client, resolves manager, adapter and device, then opens a
 * GATT client; the system callback starts service discovery and reports CONNECTED, and once the
 * characteristic is found it enables notifications and reports SERVICE_FOUND. sendMessage stores a
 * single pending ResponseListener before writing, and incoming packets with a known first byte
 * take that listener and receive the bytes. Both requested and remote disconnects go through
 * disconnect(), which clears the client, characteristic and messenger and records the event via
 * connectionRecorder. The Context is held weakly, so most steps return false or null once it is
 * reclaimed.
 */
package com.fennetec.supertshirt16library.communicator.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.Logger;
import com.fennetec.supertshirt16library.api.ApiClient;
import com.fennetec.supertshirt16library.communicator.BleConnection;
import com.fennetec.supertshirt16library.communicator.MessageException;
import com.fennetec.supertshirt16library.communicator.ProtocolException;
import com.fennetec.supertshirt16library.communicator.ResponseListener;
import com.fennetec.supertshirt16library.ledprotocol.BTMessenger;
import com.fennetec.supertshirt16library.ledprotocol.constants.ProtocolHeaders;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("ConstantConditions")
public class SuperTShirtDevice implements BleConnection {
    /**
     * Public so callers can refer to the same service; findCharacteristic looks it up on the GATT
     * client.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * findCharacteristic uses these. One characteristic serves both writes and notifications.
     */
    private static final UUID serviceUuid = UUID_SERVICE;
    private static final UUID notifyUuid = UUID_NOTIFY;

    private static final String TAG = SuperTShirtDevice.class.getSimpleName();

    /**
     * 当前连接状态
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    /**
     * 蓝牙连接服务
     */
    private BluetoothManager bluetoothManager;

    /**
     * 上下文
     */
    private WeakReference<Context> contextRef;

    /**
     * 等待返回的回调
     */
    private final AtomicReference<ResponseListener> pendingCallback = new AtomicReference<>();

    /**
     * 蓝牙适配器
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * 设备MAC
     */
    private final String macAddress;

    /**
     * 蓝牙设备
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * 蓝牙GATT通道
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * 特征值
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * 连接状态监听器
     */
    private ConnectionStateListener connectionStateListener;

    /**
     * 信息
     */
    private BTMessenger messenger;

    /**
     * 记录连接操作
     */
    private ApiClient connectionRecorder;
    /**
     * Called by the system off the caller's thread; it shares fields with the public methods, of
     * which only disconnect and sendMessage are synchronized.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * 连接状态改变
         *
         * @param gatt 蓝牙通道
         * @param status 状态
         * @param newState 新的连接状态
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Only newState picks the branch; status is not consulted here.
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                // Works on the bluetoothGatt field that connect() set from connectGatt, not on the
                // gatt argument.
                startServiceDiscovery();

                if (connectionRecorder != null) {
                    // true marks a connect in the operation log; closeGatt logs false for the
                    // matching disconnect.
                    connectionRecorder.addOplogWithLocation(macAddress, true, null);
                }
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                // A drop from the device side, or a failed attempt, goes through disconnect(),
                // which reports DISCONNECTED only while the state is CONNECTED.
                onGattDisconnected();
            }
        }

        /**
         * 服务发现
         *
         * @param gatt 蓝牙通道
         * @param status 状态
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // The characteristic is cached, so once sendMessage or an earlier discovery has found
            // it, SERVICE_FOUND is not reported again for this link.
            if (characteristic == null) {
                characteristic = findCharacteristic(gatt);

                if (characteristic != null && connectionStateListener != null) {
                    // Sent straight to the listener, so connectionState stays CONNECTED, which
                    // getBTMessenger and disconnect rely on.
                    connectionStateListener.onConnectionStateChanged(ConnectionState.SERVICE_FOUND);
                }
            }
        }

        /**
         * 读取特征值
         *
         * @param gatt 蓝牙GATT服务
         * @param characteristic 特征值
         * @param status 状态
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Packets shorter than two bytes or with an unknown first byte are dropped without
            // touching the pending listener, which keeps waiting.
            if (hasValidHeader(characteristic.getValue())) {
                dispatchCharacteristic(characteristic, status);
            }
        }

        /**
         * 特征值改变
         *
         * @param gatt GATT服务
         * @param characteristic 特征值
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (hasValidHeader(characteristic.getValue())) {
                // Notifications carry no status of their own, so they are treated as success.
                dispatchCharacteristic(characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        }
    };

    /**
     * 构造函数
     * <p>
     * 初始化蓝牙连接
     */
    public SuperTShirtDevice(@NonNull Context context, String macAddress, ConnectionStateListener connectionStateListener) {
        // Held weakly so this object does not keep the context alive; initBluetooth, connect and
        // getBTMessenger give up once it is cleared.
        contextRef = new WeakReference<>(context);
        this.macAddress = macAddress;
        this.connectionStateListener = connectionStateListener;
        // Result ignored: a failure leaves the later fields null, and connect() tries again
        // through initBluetooth.
        initBluetooth();
    }

    /**
     * 初始化蓝牙连接
     */
    private boolean initBluetooth() {
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        // A new ApiClient is built on every call that gets past the context check, so each
        // connect() replaces the recorder.
        connectionRecorder = new ApiClient(context);

        // Each lookup runs only while its field is null, so repeated calls reuse what was found
        // and resume from the first missing piece.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (bluetoothManager == null) {
            return false;
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter == null) {
            return false;
        }

        if (bluetoothDevice == null) {
            // A malformed macAddress makes getRemoteDevice throw IllegalArgumentException, which
            // propagates out of the constructor or connect().
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        }

        if (bluetoothDevice == null) {
            return false;
        }

        return true;
    }

    /**
     * 服务发现
     */
    private void startServiceDiscovery() {
        // CONNECTED is reported as soon as discovery is requested, before any service is known;
        // this is the only place the state becomes CONNECTED.
        bluetoothGatt.discoverServices();
        updateConnectionState(ConnectionState.CONNECTED);
    }

    /**
     * 断开连接
     */
    private void onGattDisconnected() {
        disconnect();
    }

    /**
     * 接收返回数据时，回调
     *
     * @param characteristic 特征值
     * @param status 状态
     */
    private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
        // Only one listener is held, and it is taken out before it is called, so the listener of a
        // request sent from that call stays. A reply answers exactly one request; packets with no
        // listener waiting are discarded.
        ResponseListener responseListener = pendingCallback.getAndSet(null);
        if (responseListener != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ByteBuilder byteBuilder = new ByteBuilder(characteristic.getValue());
                Logger.logError("Data Received:" + byteBuilder.toHexString());
                // Runs on whichever thread delivered the GATT callback.
                responseListener.onResponse(byteBuilder);
            } else {
                responseListener.onError(new MessageException());
                Log.w(TAG, "onRead(), Failure,status=" + status);
            }
        }
    }

    /**
     * 连接产品
     *
     * @return true 为连接成功, false 为连接失败
     */
    public boolean connect() {
        // Ensures one GATT client per object; if the link was CONNECTED, the listener hears
        // DISCONNECTED before the new attempt starts.
        disconnect();

        if (!initBluetooth()) {
            return false;
        }

        Context context = contextRef.get();
        if (context == null) {
            return false;
        }

        //连接外设构建GATT连接
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        if (bluetoothGatt == null) {
            return false;
        }

        return true;
    }

    /**
     * 设置连接状态监听
     *
     * @param connectionStateListener 连接状态监听
     */
    public void setConnectionStateListener(ConnectionStateListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
    }

    /**
     * 更新连接状态
     *
     * @param connectionState 连接状态
     */
    private void updateConnectionState(ConnectionState connectionState) {
        // Stored before the listener runs, so the listener sees the new value through
        // getConnectionState.
        this.connectionState = connectionState;

        if (connectionStateListener != null) {
            connectionStateListener.onConnectionStateChanged(connectionState);
        }
    }

    /**
     * 断开GATT服务和连接
     */
    public synchronized void disconnect() {
        // Only a CONNECTED link is torn down and reported, so repeated calls notify the listener
        // only once. The client of an attempt that failed or is pending is just closed.
        if (connectionState == ConnectionState.CONNECTED) {
            closeGatt();

            updateConnectionState(ConnectionState.DISCONNECTED);
        } else if (bluetoothGatt != null) {
            // The link never came up, so the client is only released and no disconnect is logged
            // or reported.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * 关闭GATT
     */
    private void closeGatt() {
        // The field is nulled so a later sendMessage sees no client and starts a reconnect.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // Cleared so the next link looks the characteristic up again and onServicesDiscovered
        // reports SERVICE_FOUND again.
        characteristic = null;
        if (messenger != null) {
            messenger.close();
            messenger = null;
        }

        // Set directly; disconnect() reports the change right after.
        connectionState = ConnectionState.DISCONNECTED;

        if (connectionRecorder != null) {
            connectionRecorder.addOplogWithLocation(macAddress, false, null);
        }
    }

    /**
     * 获取 messenger: 尝试检查连接并绑定它
     *
     * @return BTMessenger
     */
    public BTMessenger getBTMessenger() {
        // Returns null unless CONNECTED; each successful call builds a new BTMessenger and keeps
        // the latest in the field for closeGatt to close.
        if (connectionState != ConnectionState.CONNECTED) {
            return null;
        }

        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        messenger = new BTMessenger(context, this);
        return messenger;
    }

    /**
     * 向外设写入值
     *
     * @param data 值
     */
    @Override
    public synchronized boolean sendMessage(@NonNull ByteBuilder data, ResponseListener responseListener) {
        boolean status = false;

        try {
            // Drops the listener of any earlier request still waiting; it is never called, and
            // only this request's reply is dispatched.
            pendingCallback.set(null);

            // responseListener is called without a null check here and below, so callers must pass
            // one.
            if (bluetoothGatt == null) {
                Logger.logError("mBluetoothGatt is null.");
                responseListener.onError(new MessageException("mBluetoothGatt is null."));
                // The request fails now while a new connection attempt starts in the background; a
                // later call may then succeed.
                connect();
                return false;
            }

            // Covers a link whose discovery result was not cached yet; this lookup also enables
            // notifications.
            if (characteristic == null) {
                characteristic = findCharacteristic(bluetoothGatt);
            }

            if (characteristic == null) {
                Logger.logError("Can't find specific characteristic.");
                responseListener.onError(new ProtocolException());
                return false;
            }

            // The bytes go onto the shared characteristic object, so setting the value and writing
            // it must stay together inside this synchronized method.
            characteristic.setValue(data.toArray());
            // Android runs one GATT operation at a time, so this returns false while another is
            // pending. The listener is stored before the write, as the reply may come back through
            // onCharacteristicChanged before writeCharacteristic returns; a refused write clears it.
            pendingCallback.set(responseListener);
            status = bluetoothGatt.writeCharacteristic(characteristic);
            if (status) {
                Logger.logError("Data send: " + data.toHexString());
            } else {
                pendingCallback.set(null);
                Logger.logError("writeCharacteristic failed");
                responseListener.onError(new MessageException("writeCharacteristic failed"));
            }
        } catch (Exception e) {
            // Any exception is only printed and turns into false without calling the listener; one
            // thrown after the listener was stored leaves it waiting.
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * 寻找特征值
     *
     * @param gatt GATT服务
     * @return 特征值
     */
    private synchronized BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt) {
        // Returns null when the service is not discovered yet or lacks the characteristic; on a
        // match, notifications are switched on so replies arrive through onCharacteristicChanged.
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = null;
        if (service != null) {
            characteristic = service.getCharacteristic(notifyUuid);
        }

        if (characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, true);
        }

        return characteristic;
    }

    /**
     * 检查返回值
     *
     * @param responseData 返回的值
     */
    private boolean hasValidHeader(byte[] responseData) {
        // At least two bytes are required, yet only the first is matched against
        // ProtocolHeaders.HEADERS; for example, a one-byte packet equal to a header is still
        // rejected.
        if (responseData == null || responseData.length < 2) {
            return false;
        }

        for (byte header : ProtocolHeaders.HEADERS) {
            if (responseData[0] == header) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取设备连接状态
     *
     * @return 设备连接状态
     */
    @Override
    public ConnectionState getConnectionState() {
        // Read without synchronization; it is never SERVICE_FOUND, as that stage only goes to the
        // listener.
        return connectionState;
    }

    /**
     * 获取MAC
     *
     * @return MAC
     */
    @Override
    public String getMacAddress() {
        try {
            // bluetoothDevice is null when initBluetooth stopped early; the resulting exception is
            // caught and null returned.
            return bluetoothDevice.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
