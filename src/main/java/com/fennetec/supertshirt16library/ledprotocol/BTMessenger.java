/*
 * Exposes the LED device's commands as asynchronous calls. Each public method builds a LedPacket
 * through LedCommands, reads the weakly held Context, and hands the packet to a new CommandSender,
 * whose parsed reply reaches the caller's ResultListener, often through an adapter that converts
 * it first. Authentication chains three steps: an ApiClient license lookup keyed by the device
 * MAC, an optional license upload, and a check on the device. Byte uploads run in two phases: a
 * key packet that names the target, then the data split into chunk packets sent one per reply with
 * retries, and multi-frame GIFs repeat this for each frame. Successful displays and uploads are
 * also reported to the ApiClient, and close releases the request queue that all senders share.
 */
package com.fennetec.supertshirt16library.ledprotocol;

import android.content.Context;

import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.api.ApiClient;
import com.fennetec.supertshirt16library.communicator.BleConnection;
import com.fennetec.supertshirt16library.communicator.ble.RequestError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BTMessenger {
    /**
     * Held weakly so the messenger does not keep the Context alive; every command reads it again
     * and reports CONTEXT_RECYCLED to the listener once it has been collected.
     */
    final WeakReference<Context> contextRef;
    /**
     * Client for the license lookup and for logging displays and uploads; it is created in the
     * constructor, and each use still checks it for null.
     */
    private ApiClient store;
    private BleConnection device;

    /**
     * Failed attempts so far for the chunk that sendPackets is currently sending; it is set to 0
     * when a chunked transfer starts, after each accepted chunk and after giving up.
     */
    private int retryCount = 0;

    public BTMessenger(Context context, BleConnection device) {
        contextRef = new WeakReference<>(context);
        this.device = device;
        store = new ApiClient(context);
    }

    /**
     * Clears CommandSender's static queue, which every messenger shares, not just this one; the
     * next CommandSender constructed creates a new queue from its own connection.
     */
    public void close() {
        CommandSender.releaseManager();
    }

    /**
     * A null listener returns at once and nothing is sent, because every outcome would be
     * delivered through it.
     */
    public void authenticate(final ResultListener<Boolean> listener) {
        if (listener == null) return;
        if (store != null) {
            store.validateEquipment(device.getMacAddress(), new ApiClient.Callback<String>() {
                @Override
                public void onResult(String license) {
                    // With no license for this MAC the upload step is skipped and only the
                    // device-side check runs.
                    if (license == null)  {
                        verifyAuthentication(listener);
                        return;
                    }

                    sendLicense(license, new ResultListener<Boolean>() {
                        @Override
                        public void onResponse(Boolean success) {
                            // A null and a false upload result both end with false, and the device
                            // check is not attempted.
                            if (success != null && success) {
                                verifyAuthentication(listener);
                            } else {
                                listener.onResponse(false);
                            }
                        }

                        @Override
                        public void onError(RequestError error) {
                            listener.onError(error);
                        }
                    });
                }
            });
        } else {
            // Reached only when store is null; this is the one place here that reports
            // RESOURCE_RECYCLED.
            listener.onError(RequestError.RESOURCE_RECYCLED);
        }
    }

    /**
     * The custom picture lives under the fixed name "p00001", the same name used by
     * displayCustomPicture and sendCustomPicture.
     */
    public void isCustomPictureExist(ResultListener<Boolean> listener) {
        queryGifExists("p00001", listener);
    }

    public void isGifExist(String gifName, ResultListener<Boolean> listener) {
        queryGifExists(gifName, listener);
    }

    /**
     * Queries the bare name "C99", while sendCustomGif stores frames under "C99" plus an index,
     * such as "C9900001".
     */
    public void isCustomGifExist(ResultListener<Boolean> listener) {
        queryGifExists("C99", listener);
    }

    /**
     * Shared by the three existence queries; it maps the device's integer reply to a Boolean, so 0
     * becomes true, 1 becomes false, and a null reply stays null rather than becoming false.
     */
    private void queryGifExists(final String name,
                                final ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.existsCommand(name);
        Context ctx = contextRef.get();

        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }

        // The device answers 0 when the item exists
        ResultListener<Integer> listener2 = new ResultListener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                if (listener != null) {
                    if (response == null) {
                        listener.onResponse(null);
                    } else {
                        listener.onResponse(response == 0);
                    }
                }
            }

            @Override
            public void onError(RequestError error) {
                if (listener != null)
                    listener.onError(error);
            }
        };

        // Each command gets its own CommandSender, and Integer.class selects the integer parser
        // for the reply.
        new CommandSender<>(ctx, device, packet,
                Integer.class, listener2
        ).execute();
    }

    /**
     * The integer parsed from the reply is passed to the listener unchanged.
     */
    public void getPowerPercentage(ResultListener<Integer> listener) {
        LedPacket packet = LedCommands.powerCommand();
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Integer.class, listener).execute();
    }

    /**
     * The alias goes straight into deviceNameCommand, and the reply is parsed as a Boolean
     * acknowledgement.
     */
    public void setDeviceName(String alias, ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.deviceNameCommand(alias);
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    /**
     * The long is wrapped as a DateValue here, while setTime wraps the same kind of argument as a
     * TimeValue.
     */
    public void setDateTime(long time, ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.dateCommand(new LedCommands.DateValue(time));
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    public void setTime(long time, ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.timeCommand(new LedCommands.TimeValue(time));
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    public void setBrightness(int value, ResultListener<Boolean> listener) {
        // The cast keeps only the low 8 bits, so 300 is sent as 44 and 200 as the signed byte -56
        // (bits 0xC8).
        LedPacket packet = LedCommands.brightnessCommand((byte) value);
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    public void getTemperature(ResultListener<Integer> listener) {
        LedPacket packet = LedCommands.temperatureCommand();
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Integer.class, listener).execute();
    }

    public void displayCurrentTime(ResultListener<Boolean> listener) {
        // Null passes no TimeValue, unlike the overload below.
        LedPacket packet = LedCommands.displayTimeCommand(null);
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    /**
     * Same as the no-argument overload except that the timeout goes into the packet as a
     * TimeValue.
     */
    public void displayCurrentTime(long timeout, ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.displayTimeCommand(new LedCommands.TimeValue(timeout));
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    public void setDeviceKey(String key, ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.deviceKeyCommand(key);
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    public void getMacAddress(final ResultListener<String> listener) {
        LedPacket packet = LedCommands.macAddressCommand();
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        // The MAC reply is parsed as raw bytes and formatted with ByteBuilder.toHexString using
        // ":" as the separator; a null reply is passed on as null.
        ResultListener<ByteBuilder> wrappedListener = new ResultListener<ByteBuilder>() {
            @Override
            public void onResponse(ByteBuilder bb) {
                if (listener != null) {
                    listener.onResponse(bb != null ? bb.toHexString(":") : null);
                }
            }

            @Override
            public void onError(RequestError error) {
                if (listener != null)
                    listener.onError(error);
            }
        };
        new CommandSender<>(ctx, device, packet,
                ByteBuilder.class, wrappedListener
        ).execute();
    }

    /**
     * The device check that runs after the license step; the reply maps like queryGifExists, with
     * 0 meaning authenticated, any other number false, and null passed as null.
     */
    private void verifyAuthentication(final ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.authenticationCommand();
        Context ctx = contextRef.get();

        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        ResultListener<Integer> listener2 = new ResultListener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                if (listener != null) {
                    if (response == null) {
                        listener.onResponse(null);
                    } else {
                        listener.onResponse(response == 0);
                    }
                }
            }

            @Override
            public void onError(RequestError error) {
                if (listener != null)
                    listener.onError(error);
            }
        };

        new CommandSender<>(ctx, device, packet,
                Integer.class, listener2
        ).execute();
    }

    public void displayCustomPicture(ResultListener<Boolean> listener) {
        // Uses the fixed duration 2550 and no timeout.
        sendGifDisplay("p00001", null, 2550, listener);
    }

    public void displayCustomPicture(long timeout, ResultListener<Boolean> listener) {
        sendGifDisplay("p00001", timeout, 2550, listener);
    }

    public void displayCustomGif(int duration, ResultListener<Boolean> listener) {
        // Passing null as the timeout means sendGifDisplay puts no TimeValue into the packet.
        sendGifDisplay("C99", null, duration, listener);
    }

    public void displayCustomGif(long timeout, int duration, ResultListener<Boolean> listener) {
        sendGifDisplay("C99", timeout, duration, listener);
    }

    public void displayGif(String name, int duration, ResultListener<Boolean> listener) {
        sendGifDisplay(name, null, duration, listener);
    }

    public void displayGif(String name, long timeout, int duration, ResultListener<Boolean> listener) {
        sendGifDisplay(name, timeout, duration, listener);
    }

    /**
     * Common display path for pictures and GIFs: a null timeout becomes a null TimeValue, and the
     * reply is relayed to the caller before any logging happens.
     */
    private void sendGifDisplay(final String gifName,
                                Long timeout,
                                int duration,
                                final ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.displayGifCommand(gifName,
                timeout == null ? null : new LedCommands.TimeValue(timeout),
                duration
        );
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }

        ResultListener<Boolean> listener2 = new ResultListener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (listener != null)
                    listener.onResponse(response);

                // Only a true reply is logged through addOplog; false, null and errors are not
                // logged.
                if (response != null && response && store != null)
                    store.addOplog(device.getMacAddress(), gifName, null);
            }

            @Override
            public void onError(RequestError error) {
                if (listener != null)
                    listener.onError(error);
            }
        };
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener2).execute();
    }

    public void displayTemperature(ResultListener<Boolean> listener) {
        // As above, null passes no TimeValue.
        LedPacket packet = LedCommands.displayTemperatureCommand(null);
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    public void displayTemperature(long timeout, ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.displayTemperatureCommand(new LedCommands.TimeValue(timeout));
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    public void setScreenRotateDegree(int degree, ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.rotationCommand(degree);
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener).execute();
    }

    public void sendCustomPicture(final ByteBuilder customPicture,
                                  final ResultListener<Boolean> listener) {
        // The bytes go under "p00001" through the key-then-chunks path, and after the caller is
        // told of success the same bytes are uploaded through store.uploadGif.
        sendBytes("p00001", customPicture, new ResultListener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (listener != null) listener.onResponse(response);
                if (response != null && response && store != null)
                    store.uploadGif(device.getMacAddress(),
                            customPicture, null);
            }

            @Override
            public void onError(RequestError error) {
                if (listener != null)
                    listener.onError(error);
            }
        });
    }

    public void sendCustomGif(final ByteBuilder[] frames, final ResultListener<Boolean> listener) {
        // With null or no frames the listener gets false and nothing reaches the device.
        if (frames == null || frames.length == 0) {
            if (listener != null)
                listener.onResponse(false);
            return;
        }

        // A custom GIF always has exactly 10 frames; pad with the last frame
        final List<ByteBuilder> toSend = new ArrayList<>(Arrays.asList(frames));
        // Worked example: frames A, B, C become A, B, C, C, C, C, C, C, C, C.
        while (toSend.size() < 10)
            toSend.add(toSend.get(toSend.size() - 1));

        // Drops every frame past the tenth, so 12 input frames send only the first 10.
        final List<ByteBuilder> gifFrames = new ArrayList<>(toSend.subList(0, 10));

        ResultListener<Boolean> listener2 = new ResultListener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (listener != null)
                    listener.onResponse(response);

                // The ten uploads to store happen only after the caller has seen the true result.
                if (response != null && response && store != null) {
                    // All ten frames are uploaded, one by one.
                    for (int i = 0; i < gifFrames.size(); i++)
                        store.uploadGif(device.getMacAddress(),
                                gifFrames.get(i), null);
                }
            }

            @Override
            public void onError(RequestError error) {
                if (listener != null)
                    listener.onError(error);
            }
        };

        // Frames are stored as "C9900001" through "C9900010" by sendFrameAt.
        sendFrames("C99",
                gifFrames.toArray(new ByteBuilder[gifFrames.size()]), listener2);

    }

    private void sendFrames(final String name, final ByteBuilder[] frames,
                            ResultListener<Boolean> listener) {
        if (frames == null) {
            if (listener != null)
                listener.onResponse(false);
            return;
        }
        // Starts the sequence at index 0; each later frame is started from the previous frame's
        // success callback.
        sendFrameAt(name, frames, 0, listener);
    }

    // Sends the frames one after another, each under the name plus a 5-digit index
    private void sendFrameAt(final String name, final ByteBuilder[] frames, final int n,
                             final ResultListener<Boolean> listener) {
        if (frames == null) {
            if (listener != null)
                listener.onResponse(false);
            return;
        }
        // Past the last index every frame succeeded, so an empty array reports true at once.
        if (n >= frames.length) {
            if (listener != null)
                listener.onResponse(true);
            return;
        }

        // Worked example: n = 0 gives "C99" + "00001" = "C9900001"; Locale.ENGLISH keeps the
        // digits ASCII whatever the default locale is.
        String gifName = name + String.format(Locale.ENGLISH,
                "%05d", (n + 1));

        // The next frame starts only after this frame's whole key-and-chunks transfer succeeds;
        // the first false or null stops the sequence, and no later frame is sent.
        sendBytes(gifName, frames[n], new ResultListener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (response != null && response) {
                    sendFrameAt(name, frames, n + 1, listener);
                } else if (listener != null) {
                    listener.onResponse(false);
                }
            }

            @Override
            public void onError(RequestError error) {
                listener.onError(error);
            }
        });
    }

    private void sendLicense(String license, ResultListener<Boolean> listener) {
        // The license string goes under the key "license" through the same key-then-chunks path as
        // picture data.
        sendKeyed("license", license, listener);
    }

    private void sendKeyed(String key, String value,
                           ResultListener<Boolean> listener) {
        // The string is turned into bytes by ByteBuilder's own string constructor before it is
        // sent.
        ByteBuilder data = new ByteBuilder(value);
        sendBytes(key, data, listener);
    }

    /**
     * Phase one sends keyCommand to name the target; only a true reply starts phase two in
     * sendChunked, and a false or null reply ends with false without sending any data.
     */
    private void sendBytes(String key,
                           final ByteBuilder data,
                           final ResultListener<Boolean> listener) {
        LedPacket packet = LedCommands.keyCommand(key);
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }
        ResultListener<Boolean> listener2 = new ResultListener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if (response != null && response) {
                    sendChunked(data, listener);
                } else if (listener != null) {
                    listener.onResponse(false);
                }
            }

            @Override
            public void onError(RequestError error) {
                if (listener != null)
                    listener.onError(error);
            }
        };
        new CommandSender<>(ctx, device, packet,
                Boolean.class, listener2).execute();
    }

    private void sendChunked(final ByteBuilder data,
                             final ResultListener<Boolean> listener) {
        // LedCommands decides the chunk boundaries, and resetting retryCount keeps an earlier
        // transfer's failures from counting against this one.
        final List<LedPacket> packets = LedCommands.splitIntoChunks(data);
        retryCount = 0;
        sendPackets(packets, 0, listener);
    }

    // Each packet is retried up to 3 times before the transfer fails
    private void sendPackets(final List<LedPacket> packets, final int n,
                             final ResultListener<Boolean> listener) {
        // Every packet was acknowledged, so an empty chunk list reports success straight away.
        if (n >= packets.size()) {
            listener.onResponse(true);
            return;
        }
        Context ctx = contextRef.get();
        if (ctx == null) {
            if (listener != null)
                listener.onError(RequestError.CONTEXT_RECYCLED);
            return;
        }

        ResultListener<Boolean> listener2 = new ResultListener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                // A null reply fails the whole transfer at once; only an explicit false is
                // retried.
                if (response == null) {
                    if (listener != null) listener.onResponse(false);
                } else if (response) {
                    retryCount = 0;
                    sendPackets(packets, n + 1, listener);
                } else {
                    // Worked trace: a false reply raises the count to 1 and resends, a second
                    // false raises it to 2 and resends, and a third makes it 3, which is not below
                    // 3, so three attempts in all end with false.
                    retryCount++;

                    if (retryCount < 3) {
                        sendPackets(packets, n, listener);
                    } else {
                        retryCount = 0;
                        if (listener != null) listener.onResponse(false);
                    }
                }
            }

            @Override
            public void onError(RequestError error) {
                // Errors are not retried; they go straight to the caller, and retryCount is left
                // as it was.
                if (listener != null)
                    listener.onError(error);
            }
        };

        new CommandSender<>(ctx, device, packets.get(n),
                Boolean.class, listener2).execute();
    }

    /**
     * Nothing is reported back: Void.class makes CommandSender build a request without callbacks,
     * and a collected context skips the send silently.
     */
    public void autoCheck() {
        LedPacket packet = LedCommands.autoCheckCommand();
        Context ctx = contextRef.get();
        if (ctx == null) return;

        new CommandSender<>(ctx, device, packet,
                Void.class,
                null
        ).execute();
    }

}
