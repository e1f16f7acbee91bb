/*
 * Tests SuperTShirtDevice and its BTMessenger under Robolectric against StandInShirt, the
 * registered BluetoothGatt shadow. Before each test it grants BLUETOOTH_CONNECT, connects and
 * idles the main looper so the connection and discovery callbacks run. It then pulls the shadow of
 * the first GATT client so tests can read its received packets and switch answering or
 * garblingChunks. Answer collects each reply. received grows for the whole test, so counts and
 * indices include every earlier command.
 */
package com.fennetec.supertshirt16library.communicator.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.fennetec.supertshirt16library.Answer;
import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.ledprotocol.BTMessenger;
import com.fennetec.supertshirt16library.stubs.StandInShirt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private static final String MAC = "AA:BB:CC:DD:EE:0F";

    /**
     * Every state the device reports, in order. Across a test the indices run on: 0 CONNECTED, 1
     * SERVICE_FOUND, 2 DISCONNECTED after a drop, and the reconnect's SERVICE_FOUND at 4.
     */
    private final List<ConnectionState> states = new ArrayList<>();
    private SuperTShirtDevice device;
    private BTMessenger messenger;
    private StandInShirt shirt;

    @Before
    public void connect() throws Exception {
        Answer.newWebRequestQueue();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = new SuperTShirtDevice(app, MAC, states::add);
        // No messenger exists before connect.
        assertNull(device.getBTMessenger());
        assertTrue(device.connect());
        shadowOf(Looper.getMainLooper()).idle();
        messenger = device.getBTMessenger();
        // Shadow.extract returns the StandInShirt behind the first GATT client the device opened.
        shirt = Shadow.extract(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .getBluetoothGatts().get(0));
    }

    @After
    public void disconnect() {
        device.disconnect();
    }

    private void dropFromTheShirtSide() {
        // The change is delivered to the callback directly, so states is updated without idling
        // the looper.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void connectsAndHearsTheDrop() {
        assertEquals(Arrays.asList(ConnectionState.CONNECTED, ConnectionState.SERVICE_FOUND), states);
        assertNotNull(messenger);

        dropFromTheShirtSide();
        assertEquals(ConnectionState.DISCONNECTED, states.get(2));
        assertNull(device.getBTMessenger());

        // An attempt that fails before CONNECTED leaves no client open, and the next one connects.
        assertTrue(device.connect());
        // The non-success status 133 arrives before the looper is idled, so the CONNECTED that
        // StandInShirt posted has not run. Because the device then closes this client, that posted
        // callback never runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // The second client, index 1, is the failed attempt.
        assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .getBluetoothGatts().get(1)).isClosed());
        assertTrue(device.connect());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.SERVICE_FOUND, states.get(4));
        assertNotNull(device.getBTMessenger());
    }

    @Test
    public void queriesReadTheShirt() {
        Answer<Integer> battery = new Answer<>();
        messenger.getPowerPercentage(battery);
        // StandInShirt answers the battery query with 87.
        assertEquals(87, battery.get());

        Answer<String> mac = new Answer<>();
        messenger.getMacAddress(mac);
        // The shirt replies with the six address bytes, and the messenger turns them back into the
        // colon form.
        assertEquals(MAC, mac.get());
    }

    @Test
    public void settingsAreAcknowledged() {
        List<Answer<Boolean>> answers = new ArrayList<>();
        for (int i = 0; i < 6; i++)
            answers.add(new Answer<>());
        messenger.setDeviceName("shirt", answers.get(0));
        // StandInShirt answers FALSE unless a date carries six bytes and a time three, so true
        // here checks those lengths.
        messenger.setDateTime(System.currentTimeMillis(), answers.get(1));
        messenger.setTime(System.currentTimeMillis(), answers.get(2));
        messenger.setBrightness(5, answers.get(3));
        messenger.setDeviceKey("key", answers.get(4));
        messenger.setScreenRotateDegree(90, answers.get(5));
        for (Answer<Boolean> answer : answers)
            assertEquals(true, answer.get());

        // autoCheck sends type 0x80, which the shirt never answers, so the test waits on the
        // received count instead: six settings plus this packet, at index 6.
        messenger.autoCheck();
        Answer.await(() -> shirt.received.size() == 7);
        assertEquals((byte) 0x80, shirt.received.get(6)[0]);
    }

    @Test
    public void customPictureIsSentThenExistsAndShows() {
        Answer<Boolean> before = new Answer<>();
        messenger.isCustomPictureExist(before);
        // Nothing is held yet, so the existence query gets value 1, which reads as false.
        assertEquals(false, before.get());
        Answer<Boolean> unknown = new Answer<>();
        messenger.displayCustomPicture(unknown);
        assertEquals(false, unknown.get());

        Answer<Boolean> sent = new Answer<>();
        messenger.sendCustomPicture(new ByteBuilder(new byte[768]), sent);
        // The 2 in the count below is the two queries above.
        assertEquals(true, sent.get());
        // The key packet, then 48 chunks of 16 bytes.
        assertEquals(2 + 1 + 48, shirt.received.size());

        Answer<Boolean> exists = new Answer<>();
        messenger.isCustomPictureExist(exists);
        assertEquals(true, exists.get());
        Answer<Boolean> shown = new Answer<>();
        messenger.displayCustomPicture(shown);
        assertEquals(true, shown.get());
    }

    @Test
    public void customGifIsPaddedToTenFrames() {
        Answer<Boolean> none = new Answer<>();
        // An empty frame array is answered with false.
        messenger.sendCustomGif(new ByteBuilder[0], none);
        assertEquals(false, none.get());

        ByteBuilder frame = new ByteBuilder((byte) 1, (byte) 2, (byte) 3);
        Answer<Boolean> sent = new Answer<>();
        messenger.sendCustomGif(new ByteBuilder[]{frame, frame, frame}, sent);
        assertEquals(true, sent.get());
        // Each frame: its key packet and one chunk; the last one is named C9900010.
        assertEquals(20, shirt.received.size());
        // Each frame takes two packets, so index 18 is the tenth frame's key packet, and bytes 1
        // to 8 hold its name.
        assertEquals("C9900010", new String(shirt.received.get(18), 1, 8));

        Answer<Boolean> exists = new Answer<>();
        // The shirt counts a name as held when a stored name is that name followed by five digits,
        // as frame names are.
        messenger.isCustomGifExist(exists);
        assertEquals(true, exists.get());
        Answer<Boolean> shown = new Answer<>();
        // LedProtocolTest shows a delay of 100 ms goes out as the byte 10.
        messenger.displayCustomGif(System.currentTimeMillis(), 100, shown);
        assertEquals(true, shown.get());
    }

    @Test
    public void authenticationFailsWithoutLicence() {
        Answer<Boolean> authenticated = new Answer<>();
        messenger.authenticate(authenticated);
        // The shirt answers authentication with OK and value 1, which the messenger reads as
        // false.
        assertEquals(false, authenticated.get());
        // The byte is widened, so it is compared as the number 0x12.
        assertEquals(0x12, shirt.received.get(0)[0]);
    }

    @Test
    public void failuresComeBackAsRequestErrors() {
        // With the shirt silent, the reply never comes and the listener gets TIMEOUT.
        shirt.answering = false;
        Answer<Integer> silent = new Answer<>();
        messenger.getTemperature(silent);
        assertEquals(RequestError.TIMEOUT, silent.get());

        shirt.answering = true;
        // Garbling flips one data bit, so the XOR check fails on every try and the send ends
        // false. The two bytes fit in one chunk.
        shirt.garblingChunks = true;
        Answer<Boolean> garbled = new Answer<>();
        messenger.sendCustomPicture(new ByteBuilder((byte) 1, (byte) 2), garbled);
        assertEquals(false, garbled.get());
        // The temperature query, the key packet, then the chunk three times.
        assertEquals(5, shirt.received.size());

        dropFromTheShirtSide();
        Answer<Integer> dropped = new Answer<>();
        messenger.getPowerPercentage(dropped);
        // After the drop, a command fails with NO_CONNECTION and is never written.
        assertEquals(RequestError.NO_CONNECTION, dropped.get());

        // Connected again, the shirt answers.
        assertTrue(device.connect());
        shadowOf(Looper.getMainLooper()).idle();
        Answer<Integer> again = new Answer<>();
        device.getBTMessenger().getPowerPercentage(again);
        assertEquals(87, again.get());
    }
}
