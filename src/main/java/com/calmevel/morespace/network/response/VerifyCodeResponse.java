/*
 * Holds a single verified flag, which is false unless set.
 */
package com.calmevel.morespace.network.response;

public class VerifyCodeResponse extends BaseResponse {
    public boolean verified;
}
