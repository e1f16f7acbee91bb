/*
 * Adds the rows string array to the error fields for endpoint replies.
 */
package com.fennetec.supertshirt16library.api;

import com.google.gson.annotations.SerializedName;

public class ApiResponse extends ApiError {
    @SerializedName("rows")
    public String[] rows;
}
