/*
 * Holds temporary access credentials with their expiration, plus the storage bucket, area,
 * directory and session name they apply to.
 */
package com.calmevel.morespace.network.response;

public class STSResponse extends BaseResponse {
    public String access_key_id;
    public String access_key_secret;
    public String security_token;
    public String expiration;
    public String oss_bucket_name;
    public String oss_area;
    public String oss_dir_name;
    public String session_name;
}
