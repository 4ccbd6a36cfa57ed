/*
 * Status codes. Negative values are local failures, zero means success and the rest are HTTP
 * codes.
 */
package com.calmevel.morespace.network.koalahttp;

/**
 * http 请求状态码
 */
public interface KoalaHttpStatus {

    int JSON_PARSER_ERROR = -102;
    int IO_ERROR = -101;
    int SC_OK = 200;
    int REQUEST_LIMIT = 429;
    int USER_LOGOUT = 401;
    int PAGE_NOT_FOUND = 404;
    int OK = 0;
}
