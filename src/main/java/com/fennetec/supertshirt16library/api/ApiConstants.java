/*
 * Holds the access token and the base URL, both read once from ApiConfig when this class is
 * initialized.
 */
package com.fennetec.supertshirt16library.api;

import com.fennetec.supertshirt16library.ApiConfig;

public class ApiConstants {
    public static final String accessToken = ApiConfig.getApiKey();

    /**
     * 请求网站地址
     */
    public static final String baseUrl = ApiConfig.getBaseUrl();

}
