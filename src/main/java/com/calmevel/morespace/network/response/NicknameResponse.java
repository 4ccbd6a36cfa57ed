/*
 * Holds a code string and a validate flag, which defaults to false.
 */
package com.calmevel.morespace.network.response;

public class NicknameResponse extends BaseResponse {
    public String code;
    public boolean validate;
}
