/*
 * Runs the library from start to finish under Robolectric and prints each answer. It grants
 * BLUETOOTH_CONNECT, connects a SuperTShirtDevice, asks its BTMessenger for the battery level and
 * sets the brightness, paints a green line on a PaintView with synthetic touches, then sends that
 * image and displays it. Every reply reaches a ResultListener from print on the main looper and
 * raises the shared answers counter. waitForAnswers idles the looper until that counter reaches a
 * running total, so each wait names the number of commands issued so far.
 */
package com.fennetec.supertshirt16library.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fennetec.supertshirt16library.communicator.ble.RequestError;
import com.fennetec.supertshirt16library.communicator.ble.SuperTShirtDevice;
import com.fennetec.supertshirt16library.ledprotocol.BTMessenger;
import com.fennetec.supertshirt16library.ledprotocol.ResultListener;
import com.fennetec.supertshirt16library.stubs.StandInWebService;
import com.fennetec.supertshirt16library.view.PaintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, run under Robolectric against the stand-in shirt and web service: connect, read
 * the battery, set the brightness, draw a line on a PaintView and show it on the shirt.
 */
@RunWith(RobolectricTestRunner.class)
public class ShirtExample {
    /**
     * Counts every reply, success or error, from all listeners together, so waitForAnswers targets
     * are cumulative totals such as 2, 3 and 4, not counts for one step.
     */
    private int answers;

    /**
     * Counts errors as well as responses, so a failed command still lets waitForAnswers finish.
     */
    private <T> ResultListener<T> print(final String what) {
        return new ResultListener<T>() {
            @Override
            public void onResponse(T response) {
                System.out.println(what + ": " + response);
                answers++;
            }

            @Override
            public void onError(RequestError error) {
                System.out.println(what + " failed: " + error);
                answers++;
            }
        };
    }

    /** Answers come on the main looper, which an app's UI thread would run. */
    private void waitForAnswers(int count) throws InterruptedException {
        // Each pass runs the callbacks posted to the main looper so they can raise answers, then
        // sleeps 10 ms so work on other threads can post more.
        while (answers < count) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        StandInWebService service = StandInWebService.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        SuperTShirtDevice device = new SuperTShirtDevice(app, "AA:BB:CC:DD:EE:FF",
                state -> System.out.println("Shirt: " + state));
        // The connection and service-discovery callbacks are posted to the main looper, so it is
        // idled before getBTMessenger is read; DeviceJobsTest shows the messenger is null until
        // then.
        device.connect();
        shadowOf(Looper.getMainLooper()).idle();
        BTMessenger messenger = device.getBTMessenger();

        messenger.getPowerPercentage(print("Battery %"));
        // LedProtocolTest shows brightness is clamped to 1..10, so 8 goes out unchanged.
        messenger.setBrightness(8, print("Brightness set"));
        // Two answers: the battery query and the brightness setting.
        waitForAnswers(2);

        PaintView paintView = new PaintView(app);
        // EXACTLY 320 gives a 320 px square, and layout sets the bounds that touch coordinates are
        // read against.
        int size = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        paintView.measure(size, size);
        paintView.layout(0, 0, 320, 320);
        paintView.setPaintColor(Color.GREEN);
        // With no padding set and 20 px a dot, x 10 to 310 at y 150 crosses columns 0 to 15 of row
        // 7.
        paintView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 150, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 310, 150, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 310, 150, 0));

        // Waits for the third answer before displaying, so the display command runs after the
        // upload is acknowledged.
        messenger.sendCustomPicture(paintView.getImageContent(), print("Picture sent"));
        waitForAnswers(3);
        messenger.displayCustomPicture(print("Picture shown"));
        waitForAnswers(4);

        // Connect, the picture display and disconnect each add an oplog entry, as
        // WebServiceJobsTest shows, so the service is only stopped once all three have arrived.
        device.disconnect();
        while (service.oplogs.size() < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        service.stop();
    }
}
