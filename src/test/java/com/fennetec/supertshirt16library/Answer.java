package com.fennetec.supertshirt16library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennetec.supertshirt16library.api.ApiClient;
import com.fennetec.supertshirt16library.communicator.ble.RequestError;
import com.fennetec.supertshirt16library.ledprotocol.ResultListener;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Keeps the first answer a command or a web service call gives, a result or a RequestError,
 * idling the main looper, where answers arrive, until it comes.
 */
public class Answer<T> extends ApiClient.Callback<T> implements ResultListener<T> {
    private Object value;
    private boolean done;

    @Override
    public void onResult(T result) {
        keep(result);
    }

    @Override
    public void onResponse(T response) {
        keep(response);
    }

    @Override
    public void onError(RequestError error) {
        keep(error);
    }

    private void keep(Object answer) {
        if (!done) {
            value = answer;
            done = true;
        }
    }

    public Object get() {
        await(() -> done);
        return value;
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no answer in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * ApiClient's Volley queue is static. Robolectric drops what is left on the main looper when a
     * test ends, and a reply dropped there would hold back every later request to the same URL;
     * so each test starts with a new queue.
     */
    public static void newWebRequestQueue() throws ReflectiveOperationException {
        Field queue = ApiClient.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        queue.set(null, null);
    }
}
