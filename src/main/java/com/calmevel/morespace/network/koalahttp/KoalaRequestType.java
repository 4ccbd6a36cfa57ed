/*
 * HTTP method choices; KoalaHttpLoader builds requests only for GET, POST, DELETE and PATCH.
 */
package com.calmevel.morespace.network.koalahttp;

/**
 * 请求方法
 */
public enum KoalaRequestType {
    GET,
    POST,
    DELETE,
    PATCH,
    SET,
    UPDATE
}
