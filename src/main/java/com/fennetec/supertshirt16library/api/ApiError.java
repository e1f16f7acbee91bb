/*
 * Gson model for the error and error_description fields of an API reply. An error counts only when
 * its trimmed text is non-empty.
 */
package com.fennetec.supertshirt16library.api;

import com.google.gson.annotations.SerializedName;

public class ApiError {
    @SerializedName("error")
    public String error;

    @SerializedName("error_description")
    public String errorDescription;

    public boolean hasError() {
        return this.error != null && this.error.trim().length() > 0;
    }

    @Override
    public String toString() {
        return this.error + ", " + this.errorDescription;
    }
}
