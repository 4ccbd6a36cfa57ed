/*
 * Adds nothing to BaseResponse, so only the code, headers and error it inherits are available.
 */
package com.calmevel.morespace.network.response;

public class GeneralResponse extends BaseResponse {
}
