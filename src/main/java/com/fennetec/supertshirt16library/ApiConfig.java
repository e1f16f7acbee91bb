package com.fennetec.supertshirt16library;

/**
 * Where the web service is. Set the system properties supertshirt.baseUrl and supertshirt.apiKey
 * before the first ApiClient call; by default the library talks to a service on this machine.
 */
public class ApiConfig {

    public static String getBaseUrl() {
        return System.getProperty("supertshirt.baseUrl", "http://127.0.0.1:8216");
    }

    public static String getApiKey() {
        return System.getProperty("supertshirt.apiKey", "");
    }
}
