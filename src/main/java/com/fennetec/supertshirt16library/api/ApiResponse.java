package com.fennetec.supertshirt16library.api;

import a.a.c;

/**
 * The error fields plus the rows array that validateEquipment takes its result from.
 */
public class ApiResponse extends ApiError {
    @c(a = "rows")
    public String[] rows;
}
