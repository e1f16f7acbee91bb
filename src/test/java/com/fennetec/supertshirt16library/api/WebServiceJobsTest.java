/*
 * Tests ApiClient, LocationProvider and the oplogs a connected shirt produces, against
 * StandInWebService under Robolectric. Before each test it resets ApiClient's request queue,
 * starts the service and makes a new client, and it stops the service afterwards. Answer collects
 * each callback by idling the main looper. The service records uploads and oplogs as they arrive,
 * so oplogs waits until enough entries have arrived before a test reads them. Results are checked
 * from both sides: the value handed to the callback and what the service stored.
 */
package com.fennetec.supertshirt16library.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fennetec.supertshirt16library.Answer;
import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.communicator.ble.SuperTShirtDevice;
import com.fennetec.supertshirt16library.ledprotocol.BTMessenger;
import com.fennetec.supertshirt16library.location.LocationProvider;
import com.fennetec.supertshirt16library.stubs.StandInWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebServiceJobsTest {
    /**
     * The equipment id the service files uploads under in service.uploads.
     */
    private static final String MAC = "12:34:56:78:9A:BC";

    private StandInWebService service;
    private Application app;
    private ApiClient client;

    @Before
    public void startService() throws Exception {
        // Reset before the client is built and before any request of this test is queued.
        Answer.newWebRequestQueue();
        service = StandInWebService.start();
        app = RuntimeEnvironment.getApplication();
        client = new ApiClient(app);
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Enables the network provider and gives it a last known fix at 48.5, 2.25. The fix is
     * returned so a test can compare coordinates.
     */
    private Location fix() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        return location;
    }

    /**
     * Logs reach the service after the call returns, so this waits up to 10 s for at least count
     * entries and returns the live list.
     */
    private List<Map<String, String>> oplogs(int count) {
        Answer.await(() -> service.oplogs.size() >= count);
        return service.oplogs;
    }

    @Test
    public void theLicenceServerRefuses() {
        Answer<String> licence = new Answer<>();
        client.validateEquipment(MAC, licence);
        // A refused licence comes back as a null result.
        assertNull(licence.get());
    }

    @Test
    public void uploadsAndLogsAreKept() {
        Answer<Boolean> uploaded = new Answer<>();
        client.uploadGif(MAC, new ByteBuilder((byte) 0x01, (byte) 0xAB), uploaded);
        assertEquals(true, uploaded.get());
        // Bytes 0x01, 0xAB reach the service as the hex string 01AB, as ByteBuilder.toHexString
        // writes it.
        assertEquals(Arrays.asList("01AB"), service.uploads.get(MAC));

        Answer<Boolean> logged = new Answer<>();
        client.addOplog(MAC, "C99", logged);
        assertEquals(true, logged.get());
        // addOplog records type 3 with the given text as content.
        assertEquals("3", oplogs(1).get(0).get("type"));
        assertEquals("C99", service.oplogs.get(0).get("content"));

        Answer<Boolean> noMac = new Answer<>();
        client.uploadGif("", new ByteBuilder((byte) 1), noMac);
        // An empty MAC is answered with false.
        assertEquals(false, noMac.get());
    }

    @Test
    public void aServiceThatIsDownAnswersNull() {
        service.stop();
        Answer<Boolean> logged = new Answer<>();
        client.addOplog(MAC, "C99", logged);
        // With the service down the callback gets null, not false, and nothing is logged.
        assertNull(logged.get());
        assertEquals(0, service.oplogs.size());
    }

    @Test
    public void locationNeedsPermissionAndAFix() {
        LocationProvider provider = new LocationProvider(app);
        // With no permission getLocation is null. With coarse permission but no fix it is still
        // null, and only after fix() does it return the coordinates.
        assertNull(provider.getLocation());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(provider.getLocation());
        Location location = fix();
        assertEquals(location.getLatitude(), provider.getLocation().getLatitude(), 0);
    }

    @Test
    public void connectionLogsCarryTheLocationWhenThereIsOne() {
        // false logs type 2 with no latitude key, because location permission is not granted yet.
        // A null callback is accepted.
        client.addOplogWithLocation(MAC, false, null);
        Map<String, String> withoutLocation = oplogs(1).get(0);
        assertEquals("2", withoutLocation.get("type"));
        assertFalse(withoutLocation.containsKey("latitude"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix();
        // true logs type 1, and with fine permission and a fix the coordinates are sent as decimal
        // strings.
        client.addOplogWithLocation(MAC, true, null);
        Map<String, String> withLocation = oplogs(2).get(1);
        assertEquals("1", withLocation.get("type"));
        assertEquals("48.5", withLocation.get("latitude"));
        assertEquals("2.25", withLocation.get("longitude"));
    }

    @Test
    public void shirtCommandsReachTheWebService() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A null state listener is accepted.
        SuperTShirtDevice device = new SuperTShirtDevice(app, MAC, null);
        device.connect();
        shadowOf(Looper.getMainLooper()).idle();
        BTMessenger messenger = device.getBTMessenger();

        Answer<Boolean> sent = new Answer<>();
        messenger.sendCustomPicture(new ByteBuilder((byte) 0x0F), sent);
        assertEquals(true, sent.get());
        Answer<Boolean> shown = new Answer<>();
        messenger.displayCustomPicture(shown);
        assertEquals(true, shown.get());

        // Three one-byte frames: 00, 01 and 02.
        ByteBuilder[] frames = new ByteBuilder[3];
        for (int i = 0; i < frames.length; i++)
            frames[i] = new ByteBuilder((byte) i);
        Answer<Boolean> gif = new Answer<>();
        messenger.sendCustomGif(frames, gif);
        assertEquals(true, gif.get());
        device.disconnect();

        List<String> types = new ArrayList<>();
        for (Map<String, String> entry : oplogs(3))
            types.add(entry.get("type") + entry.getOrDefault("content", ""));
        // Connect logs 1, displaying the picture logs 3 with content p00001, and disconnect logs
        // 2.
        assertEquals(Arrays.asList("1", "3p00001", "2"), types);
        // The picture, then all ten frames of the GIF, in any order.
        Answer.await(() -> service.uploads.get(MAC).size() == 11);
        List<String> uploads = new ArrayList<>(service.uploads.get(MAC));
        assertEquals("0F", uploads.remove(0));
        Collections.sort(uploads);
        // The GIF is padded by repeating its last frame, so three frames become 00, 01 and eight
        // copies of 02.
        assertEquals(Arrays.asList("00", "01", "02", "02", "02", "02", "02", "02", "02", "02"), uploads);
    }
}
