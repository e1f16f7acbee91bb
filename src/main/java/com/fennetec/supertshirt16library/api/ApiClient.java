/*
 * Wraps three HTTP form POST endpoints for a device identified by its Bluetooth MAC address:
 * equipment validation, GIF upload and operation logging. Every request URL is baseUrl, then an
 * endpoint path, then the access_token query. All requests go onto one Volley queue shared by
 * every instance. Reply bodies are parsed with Gson into ApiResponse and reported through a
 * Callback. HTTP-level failures go through ErrorListener, which reports null. A null callback is
 * accepted by every method.
 */
package com.fennetec.supertshirt16library.api;

import com.google.gson.Gson;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.fennetec.supertshirt16library.ByteBuilder;
import com.fennetec.supertshirt16library.location.LocationProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ApiClient {

    /**
     * Static, so the first constructor call creates the queue and every later instance reuses it.
     * It is built from the application context rather than the context passed in.
     */
    private static RequestQueue requestQueue;
    private final WeakReference<Context> contextRef;
    private LocationProvider locationProvider;
    private Gson gson;

    public ApiClient(@NonNull Context context) {
        this.contextRef = new WeakReference<>(context);
        this.locationProvider = new LocationProvider(context);

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        this.gson = new Gson();
    }

    /**
     * Appended to every endpoint path, so the token travels in the URL query while the other
     * fields go in the POST body through getParams.
     */
    private static String buildAccessTokenQuery() {
        return "?access_token=" + ApiConstants.accessToken;
    }

    /**
     * 验证设备
     *
     * @param macAddress 蓝牙地址
     * @param callback   回调
     */
    public void validateEquipment(final String macAddress, final Callback<String> callback) {
        // The callback receives the first element of rows. A body that fails to parse, has null
        // rows or has an empty rows array throws inside the try, and the callback gets null
        // instead. Unlike the upload and log calls, the error field of the body is not looked at
        // here.
        StringRequest strRequest = new StringRequest(Request.Method.POST, ApiConstants.baseUrl + "/tshirt/rest/api/validateEquipment.json" + buildAccessTokenQuery(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (callback != null) {
                                ApiResponse result = gson.fromJson(response, ApiResponse.class);
                                callback.onResult(result.rows[0]);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            if (callback != null)
                                callback.onResult(null);
                        }
                    }
                }, new ErrorListener(callback)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("macAdress", macAddress);
                return params;
            }
        };

        requestQueue.add(strRequest);
    }

    /**
     * 上传GIF
     *
     * @param macAddress  蓝牙地址
     * @param gifData     gif数据，以16进制字符串发送
     * @param callback    回调
     */
    public void uploadGif(final String macAddress, final ByteBuilder gifData, final Callback<Boolean> callback) {
        StringRequest strRequest = new StringRequest(Request.Method.POST, ApiConstants.baseUrl + "/tshirt/rest/api/uploadGif.json" + buildAccessTokenQuery(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Reports true only when the body parses and its error field is null
                            // or blank. A null parse result, a parse exception or a non-blank
                            // error all fall through to false.
                            ApiResponse message = gson.fromJson(response, ApiResponse.class);
                            if (message != null && !message.hasError()) {
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                                return;
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }, new ErrorListener(callback)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("macAdress", macAddress);
                // The GIF bytes travel as text in the content form field, encoded by
                // ByteBuilder.toHexString with a null argument.
                params.put("content", gifData.toHexString(null));

                return params;
            }
        };

        requestQueue.add(strRequest);
    }

    /**
     * The type is "1" when isConnect is true and "2" otherwise. Coordinates come from the last
     * known location. When none is available, both stay null and sendOplog leaves the latitude and
     * longitude fields out of the form.
     */
    public void addOplogWithLocation(@NonNull final String macAddress, @NonNull final boolean isConnect, final Callback<Boolean> callback) {
        final String type = isConnect ? "1" : "2";
        String longitude = null;
        String latitude = null;

        // getLocation returns null when there is no enabled provider, no permission, no package
        // info or any exception, so this call still sends a log, just without coordinates.
        Location location = locationProvider.getLocation();
        if (location != null) {
            longitude = String.valueOf(location.getLongitude());
            latitude = String.valueOf(location.getLatitude());
        }

        sendOplog(macAddress, type, null, latitude, longitude, callback);
    }

    /**
     * 添加日志
     *
     * @param macAddress 蓝牙地址
     * @param content    日志
     * @param callback   回调
     */
    public void addOplog(@NonNull final String macAddress, @NonNull final String content, final Callback<Boolean> callback) {
        // Free-text entries use type "3" and never carry coordinates.
        sendOplog(macAddress, "3", content, null, null, callback);
    }

    /**
     * Shared request builder for both log calls. It adds content, latitude and longitude only when
     * non-null, so the server sees those fields as absent rather than empty. Result handling
     * matches uploadGif: true for a parsed body without an error, false for any other reply body,
     * and null from ErrorListener on a transport or HTTP failure.
     */
    private void sendOplog(@NonNull final String macAddress, @NonNull final String type, final String content, final String latitude, final String longitude, final Callback<Boolean> callback) {
        StringRequest strRequest = new StringRequest(Request.Method.POST, ApiConstants.baseUrl + "/tshirt/rest/api/addOplog.json" + buildAccessTokenQuery(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ApiResponse message = gson.fromJson(response, ApiResponse.class);
                            if (message != null && !message.hasError()) {
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                                return;
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }, new ErrorListener(callback)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("macAdress", macAddress);
                params.put("type", type);
                if (content != null)
                    params.put("content", content);

                if (latitude != null)
                    params.put("latitude", latitude);

                if (longitude != null)
                    params.put("longitude", longitude);

                return params;
            }
        };

        requestQueue.add(strRequest);
    }

    /**
     * Used by all three requests. It passes null whatever the result type, so a Boolean callback
     * sees null for transport failures and false for a server-reported error.
     */
    public class ErrorListener implements Response.ErrorListener {
        private final Callback<?> callback;

        public ErrorListener(Callback<?> callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (callback != null)
                callback.onResult(null);
        }
    }

    /**
     * The single onResult carries every outcome. For validateEquipment, null means any failure;
     * for the Boolean calls, null means a transport error and false means the server replied with
     * an error.
     */
    public static abstract class Callback<T> {
        public abstract void onResult(T result);
    }


}
