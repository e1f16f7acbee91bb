// Stand-in for the LED shirt, a device that can't be had here: a Robolectric shadow of
// BluetoothGatt (registered in robolectric.properties). Once connectGatt runs it reports the link
// connected, offers service 0000ffe0 with characteristic 0000ffe1, and answers each written
// packet with one notification worked out from that packet and from what it was sent before.
// It holds no licence, so it never reports itself authenticated.
package com.fennetec.supertshirt16library.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.fennetec.supertshirt16library.communicator.ble.SuperTShirtDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothGatt.class)
public class StandInShirt extends ShadowBluetoothGatt {
    private static final byte OK = 0x00;
    private static final byte FALSE = 0x01;

    /** A test may silence the shirt, or garble every chunk on its way in. */
    public volatile boolean answering = true;
    public volatile boolean garblingChunks = false;

    /** Every packet written to the shirt, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final Map<String, byte[]> held = new HashMap<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private String key;

    @RealObject
    private BluetoothGatt gatt;

    @Override
    public void setGattCallback(final BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        BluetoothGattService service = new BluetoothGattService(SuperTShirtDevice.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                SuperTShirtDevice.UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        addDiscoverableService(service);
        allowCharacteristicNotification(characteristic);
        onMainLooper(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /** The services are reported later, as a real link does. */
    @Implementation
    @Override
    protected boolean discoverServices() {
        onMainLooper(() -> StandInShirt.super.discoverServices());
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        byte[] packet = characteristic.getValue();
        received.add(packet);
        final byte[] reply = answer(packet);
        if (reply == null || !answering) {
            return true;
        }
        final Thread writer = Thread.currentThread();
        new Thread(() -> {
            // The notification comes once the writer has gone back to wait for it.
            for (int i = 0; i < 500 && writer.getState() != Thread.State.TIMED_WAITING; i++) {
                sleep();
            }
            characteristic.setValue(reply);
            getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }).start();
        return true;
    }

    private byte[] answer(byte[] packet) {
        byte type = packet[0];
        byte[] payload = Arrays.copyOfRange(packet, 1, packet.length - 1);
        switch (type) {
            case 0x04:
                return reply(type, OK, holds(text(payload, payload.length)) ? 0 : 1);
            case 0x05:
                return reply(type, OK, 87);
            case 0x0b:
                return reply(type, OK, 25);
            case 0x08:
                // A date is six bytes, a time three.
                return reply(type, payload.length == 6 ? OK : FALSE);
            case 0x09:
                return reply(type, payload.length == 3 ? OK : FALSE);
            case 0x11:
                return reply(type, OK, Arrays.stream(gatt.getDevice().getAddress().split(":"))
                        .mapToInt(part -> Integer.parseInt(part, 16)).toArray());
            case 0x06:
                key = text(payload, payload.length);
                incoming.reset();
                return reply(type, OK);
            case 0x10:
                return reply(type, takeChunk(payload) ? OK : FALSE);
            case 0x0e:
                // The name is followed by the delay byte, and by a time of three bytes or none.
                boolean shown = holds(text(payload, payload.length - 1))
                        || holds(text(payload, payload.length - 4));
                return reply(type, shown ? OK : FALSE);
            case 0x12:
                return reply(type, OK, 1);
            case (byte) 0x80:
                return null;
            default:
                return reply(type, OK);
        }
    }

    /** [index][data...][XOR of data]: the data is kept under the key once index 0 comes. */
    private boolean takeChunk(byte[] payload) {
        byte[] data = Arrays.copyOfRange(payload, 1, payload.length - 1);
        if (garblingChunks) {
            data[0] ^= 0x01;
        }
        byte xor = 0;
        for (byte b : data) {
            xor ^= b;
        }
        if (xor != payload[payload.length - 1]) {
            return false;
        }
        incoming.write(data, 0, data.length);
        if (payload[0] == 0) {
            held.put(key, incoming.toByteArray());
        }
        return true;
    }

    /** A GIF's name also stands for its numbered frames. */
    private boolean holds(String name) {
        for (String heldName : held.keySet()) {
            if (heldName.equals(name) || (heldName.startsWith(name)
                    && heldName.substring(name.length()).matches("\\d{5}"))) {
                return true;
            }
        }
        return false;
    }

    private static String text(byte[] payload, int length) {
        return length < 1 ? "" : new String(payload, 0, length);
    }

    private static byte[] reply(byte type, byte status, int... value) {
        byte[] reply = new byte[value.length + 2];
        reply[0] = type;
        reply[1] = status;
        for (int i = 0; i < value.length; i++) {
            reply[i + 2] = (byte) value[i];
        }
        return reply;
    }

    /** A closed client hears nothing more, as on a real link. */
    private void onMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isClosed()) {
                runnable.run();
            }
        });
    }

    private static void sleep() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
