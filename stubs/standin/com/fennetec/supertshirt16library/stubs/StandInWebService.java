// Stand-in for the vendor's web service, which can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver, at the address ApiConfig names. It takes the form POSTs that ApiClient
// sends, keeps what they carry and prints each request. As the licence server it always refuses.
package com.fennetec.supertshirt16library.stubs;

import com.fennetec.supertshirt16library.ApiConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class StandInWebService {
    /** The hex contents uploaded, by MAC address. */
    public final Map<String, List<String>> uploads = new ConcurrentHashMap<>();

    /** Each operation log entry, with the fields it was sent. */
    public final List<Map<String, String>> oplogs = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        start();
    }

    public static StandInWebService start() throws IOException {
        return new StandInWebService(URI.create(ApiConfig.getBaseUrl()));
    }

    private StandInWebService(URI address) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        serve("validateEquipment.json", form -> error("invalid_equipment", "no licence for this equipment"));
        serve("uploadGif.json", form -> {
            String missing = missing(form, "macAdress", "content");
            if (missing == null) {
                uploads.computeIfAbsent(form.get("macAdress"), mac -> new CopyOnWriteArrayList<>())
                        .add(form.get("content"));
            }
            return missing;
        });
        serve("addOplog.json", form -> {
            String missing = missing(form, "macAdress", "type");
            if (missing == null) {
                oplogs.add(form);
            }
            return missing;
        });
        server.start();
        System.out.println("Stand-in web service at " + address);
    }

    public void stop() {
        server.stop(0);
    }

    /** Each answer is JSON: {} when the call is taken, else error and error_description. */
    private void serve(String name, Function<Map<String, String>, String> take) {
        server.createContext("/tshirt/rest/api/" + name, exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) {
                    form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(field[1], StandardCharsets.UTF_8));
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
            String error = take.apply(form);
            byte[] answer = (error == null ? "{}" : error).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    private static String missing(Map<String, String> form, String... names) {
        for (String name : names) {
            if (form.get(name) == null || form.get(name).isEmpty()) {
                return error("invalid_request", name + " is required");
            }
        }
        return null;
    }

    private static String error(String error, String description) {
        return "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}";
    }
}
