/*
 * Moves files to and from Alibaba Cloud OSS through the OSS SDK, using temporary STS credentials
 * kept in UserPreferences: one set for "message" files and one for "topic" images. Before each
 * transfer the stored credentials for that kind are read. They are fetched again synchronously
 * when missing or expired, and in the asynchronous path also when their directory differs from the
 * current space's identifier. A new client is then built and the transfer runs through the SDK's
 * asynchronous calls, except in uploadFileSync, reporting to the caller's TransferCallback.
 */
package com.calmevel.morespace.util;

import android.util.Log;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.STSRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.STSResponse;
import com.calmevel.morespace.network.response.model.Space;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OssTransfer {

    /**
     * 利用Sts授权创建阿里云client
     */
    private static com.alibaba.sdk.android.oss.OSSClient createOssClient(STSResponse sts) {
        String endPoint = "http://oss-" + sts.oss_area + ".aliyuncs.com";
        com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider credentialProvider = new com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider(sts.access_key_id, sts.access_key_secret, sts.security_token);
        return new com.alibaba.sdk.android.oss.OSSClient(MainApplication.getInstance(), endPoint, credentialProvider);
    }

    /**
     * 获取图片上传到阿里云上面的key
     */
    private static String buildImageKey(STSResponse stsresoponse, String filePath) {
        File fileName   = new File(filePath);
        // Only the last path segment is kept and ".jpg" is always appended, so "/x/abc" under dir
        // "d" becomes "d/images/abc.jpg".
        return stsresoponse.oss_dir_name + "/images/" + fileName.getName() + ".jpg";
    }

    public static String getImageUrl(File file){
        STSResponse stsResponse = UserPreferences.getInstance().getTopicSts();
        String imageUrl = "https://"+stsResponse.oss_bucket_name+ ".oss-" + stsResponse.oss_area + ".aliyuncs.com"+ File.separator
                +stsResponse.oss_dir_name+ "/images/" +file.getName() + ".jpg";

        return imageUrl;
    }

    /**
     * 刷新token
     */
    public static void refreshTopicTokenAsync() {
        STSRequest request = new STSRequest();
        request.addParams("reason", "topic");

        // Returns at once without notifying anyone; the stored topic credentials change only when
        // the response arrives with respCode 0.
        new RequestLogic.Builder().setTaskId("requestTopicSTSToken").
                setRequest(request).setListener(new KoalaTaskListener<STSResponse>() {
            protected void handleStsResponse(STSResponse response) {
                if (response.respCode == 0) {
                    UserPreferences.getInstance().saveTopicSts(response);
                }
            }

            @Override
            protected void onResponse(STSResponse response) {
                STSResponse stsresoponse = (STSResponse) response;
                handleStsResponse(stsresoponse);
            }
        }).build().execute();
    }


    /**
     * 从阿里云上面下载缓存的消息图片
     */
    private static synchronized void downloadFile(final STSResponse sts, com.alibaba.sdk.android.oss.OSSClient client, final String fileName, final TransferCallback transferCallback) {
        // The key is the credentials' directory, File.separator and the given name, the same form
        // buildMessageKey uses for message uploads.
        com.alibaba.sdk.android.oss.model.GetObjectRequest get = new com.alibaba.sdk.android.oss.model.GetObjectRequest(sts.oss_bucket_name, sts.oss_dir_name + File.separator+ fileName);


        client.asyncGetObject(get, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<com.alibaba.sdk.android.oss.model.GetObjectRequest, com.alibaba.sdk.android.oss.model.GetObjectResult>() {

            @Override
            public void onSuccess(com.alibaba.sdk.android.oss.model.GetObjectRequest request, com.alibaba.sdk.android.oss.model.GetObjectResult result) {
                try {
                    File file = FileUtils.getMessagesDir();
                    if(!file.exists()){
                        // mkdir creates only the last directory level and its result is not
                        // checked; if the directory is still missing, opening the file throws an
                        // IOException that reports onFailure.
                        file.mkdir();
                    }
                    InputStream inputStream = result.getObjectContent();

                    byte[] buffer = new byte[1024];
                    file = new File(file, fileName);

                    // An existing local copy counts as a finished download: the remote stream is
                    // closed unread and onSuccess is reported, leaving the local file as it is.
                    if(file.exists()){
                        StringPairLogger.logInfo("download file exits", file.getPath());
                        inputStream.close();
                        transferCallback.onSuccess();
                        return;
                    }

                    OutputStream fileOutputStream = new FileOutputStream(file);

                    int byteread = 0;

                    try {
                        // Copies in 1024-byte chunks until read returns -1; the finally block
                        // closes both streams even when a read or write throws, and that
                        // IOException then reaches the outer catch.
                        while ((byteread = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, byteread);
                        }
                    } finally {
                        fileOutputStream.close();
                        inputStream.close();
                    }
                    StringPairLogger.logInfo("download Success", file.getPath());
                    transferCallback.onSuccess();
                } catch (IOException e) {
                    e.printStackTrace();
                    transferCallback.onFailure();
                }
            }

            @Override
            public void onFailure(com.alibaba.sdk.android.oss.model.GetObjectRequest request, com.alibaba.sdk.android.oss.ClientException clientExcepion, com.alibaba.sdk.android.oss.ServiceException serviceException) {
                // 请求异常
                transferCallback.onFailure();
                // The caller hears of the failure before anything is logged; either exception may
                // be null, depending on whether the error was local or came from the service.
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }


    /**
     *  上传消息图片
     */
    private static void uploadFile(final STSResponse sts, com.alibaba.sdk.android.oss.OSSClient client, final String fileName, final String filePath, final String type, final TransferCallback transferCallback){
        String key = null;

        // Message files keep the caller's fileName; topic images take their name from filePath, so
        // fileName is unused for topics while filePath stays the local source for both.
        if(type.equals("message")){
            key = buildMessageKey(sts, fileName);
        }else if(type.equals("topic")){
            key = buildImageKey(sts, filePath);
        }
        // 构造上传请求
        com.alibaba.sdk.android.oss.model.PutObjectRequest put = new com.alibaba.sdk.android.oss.model.PutObjectRequest(sts.oss_bucket_name, key, filePath);
        // Returns at once; onSuccess or onFailure runs later, when the SDK completes the request.
        client.asyncPutObject(put, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<com.alibaba.sdk.android.oss.model.PutObjectRequest, com.alibaba.sdk.android.oss.model.PutObjectResult>() {
            @Override
            public void onSuccess(com.alibaba.sdk.android.oss.model.PutObjectRequest request, com.alibaba.sdk.android.oss.model.PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess path:" + filePath);

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                transferCallback.onSuccess();
            }

            @Override
            public void onFailure(com.alibaba.sdk.android.oss.model.PutObjectRequest request, com.alibaba.sdk.android.oss.ClientException clientExcepion, com.alibaba.sdk.android.oss.ServiceException serviceException) {
                // 请求异常
                transferCallback.onFailure();
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * Both public entry points lock the class, so a second transfer waits while a first is still
     * fetching credentials synchronously; the lock is released once the request is handed to the
     * SDK.
     */
    public static synchronized void downloadResource(String reason, String fileName, TransferCallback transferCallback){
        prepareAndTransfer(reason, fileName, null, transferCallback, false );
    }

    /**
     * 上传资源，根据业务(首页说说/聊天消息)决定传到不同的路径
     */
    public static synchronized void uploadResource(String type,String fileName, String filePath, TransferCallback transferCallback ){
        prepareAndTransfer(type, fileName, filePath, transferCallback, true );
    }

    /**
     * 准备相关参数，到期时间
     */
    private static void prepareAndTransfer(String type, String fileName, String filePath, TransferCallback transferCallback, boolean upload){
        // Only "message" and "topic" set sts, and createOssClient and both transfer methods read
        // it, so type must be one of those two.
        STSResponse sts = null;
        if(type.equals("message")){

            // When nothing is stored, one synchronous fetch is tried; if nothing is stored
            // afterwards (non-zero respCode), the caller gets onFailure and no transfer starts.
            if(UserPreferences.getInstance().getMessageSts() == null){
                /*从网络同步下载token*/
                refreshMessageTokenSync();
                if(UserPreferences.getInstance().getMessageSts() == null){
                    transferCallback.onFailure();
                    return;
                }
            }
            // An expired token triggers one more fetch; if it fails, the stored credentials stay
            // as they were and are the ones read below.
            if(TextFormatter.isExpired(UserPreferences.getInstance().getMessageSts().expiration)){
                refreshMessageTokenSync();
            }

            String key = UserPreferences.getInstance().getMessageSts().oss_dir_name;
            Space space = SpaceController.getInstance().getSpace();
            // When the stored oss_dir_name differs from the current space's identifier, the
            // credentials are fetched again; with no space set, this check is skipped.
            if(space != null && !key.equals(space.identifier)){
                refreshMessageTokenSync();
            }

            // Read again after the checks, since a successful fetch replaced the stored object.
            sts =  UserPreferences.getInstance().getMessageSts();

        }else if(type.equals("topic")){

            if(UserPreferences.getInstance().getTopicSts() == null){
                refreshTopicTokenSync();
                if(UserPreferences.getInstance().getTopicSts() == null){
                    transferCallback.onFailure();
                    return;
                }
            }
            if(TextFormatter.isExpired(UserPreferences.getInstance().getTopicSts().expiration)){
                refreshTopicTokenSync();
            }

            String key = UserPreferences.getInstance().getTopicSts().oss_dir_name;
            Space space = SpaceController.getInstance().getSpace();
            if(space != null && !key.equals(space.identifier)){
                refreshTopicTokenSync();
            }

            sts =  UserPreferences.getInstance().getTopicSts();

        }

        // A new client is built for every transfer, so each request signs with the credentials
        // just read.
        com.alibaba.sdk.android.oss.OSSClient oss = createOssClient(sts);
        if(upload){
            uploadFile(sts, oss, fileName, filePath, type, transferCallback);
        }else{
            downloadFile(sts, oss, fileName,transferCallback);
        }
    }

    /**
     * 本地缓存的消息图片上传到阿里云时所用的key(即阿里云上所用文件名)
     */
    private static String buildMessageKey(STSResponse stsresoponse, String messageKey) {
        // Example: dir "d" and key "m1" give "d/m1", File.separator being "/" on Android.
        return stsresoponse.oss_dir_name + File.separator + messageKey;
    }

    private static void refreshTopicTokenSync() {
        STSRequest request = new STSRequest();
        request.addParams("reason", "topic");
        STSResponse stsresoponse = new RequestLogic.Builder().setTaskId("requestTopicSTSToken").
                setRequest(request).build().executeSync(STSResponse.class);
        // A non-zero respCode leaves the stored topic credentials unchanged; callers see that only
        // by reading UserPreferences again.
        if (stsresoponse.respCode == 0) {
            UserPreferences.getInstance().saveTopicSts(stsresoponse);
        }
    }

    public static void uploadFileSync(String reason, String filePath,final TransferCallback callback){
        STSResponse sts = null;
        // Same missing and expired checks as prepareAndTransfer but without the space-identifier
        // check; reason must be "message" or "topic" for sts to be set.
        if(reason.equals("message")) {
            if (UserPreferences.getInstance().getMessageSts() == null) {
                /*从网络同步下载token*/
                refreshMessageTokenSync();
                if (UserPreferences.getInstance().getMessageSts() == null) {
                    callback.onFailure();
                    return;
                }
            }
            if (TextFormatter.isExpired(UserPreferences.getInstance().getMessageSts().expiration)) {
                refreshMessageTokenSync();
            }

            sts = UserPreferences.getInstance().getMessageSts();
        }else if(reason.equals("topic")){

            if(UserPreferences.getInstance().getTopicSts() == null){
                refreshTopicTokenSync();
                if(UserPreferences.getInstance().getTopicSts() == null){
                    callback.onFailure();
                    return;
                }
            }
            if(TextFormatter.isExpired(UserPreferences.getInstance().getTopicSts().expiration)){
                refreshTopicTokenSync();
            }
            sts = UserPreferences.getInstance().getTopicSts();

        }
        com.alibaba.sdk.android.oss.OSSClient oss = createOssClient(sts);
        // The key uses the dir/images/name.jpg form for both reasons, and putObject waits for the
        // upload to finish, so this cannot run on the main thread.
        com.alibaba.sdk.android.oss.model.PutObjectRequest put = new com.alibaba.sdk.android.oss.model.PutObjectRequest(sts.oss_bucket_name,  sts.oss_dir_name + "/images/" + new   File(filePath).getName() + ".jpg", filePath);
        // Only onFailure is ever invoked: when the returned code is not 200, or when an
        // exception is thrown, which is also printed.
        try {
            if(oss.putObject(put).getStatusCode() != 200){
                callback.onFailure();
            }
        } catch (com.alibaba.sdk.android.oss.ClientException clientException) {
            clientException.printStackTrace();
            callback.onFailure();
        } catch (com.alibaba.sdk.android.oss.ServiceException serviceException) {
            serviceException.printStackTrace();
            callback.onFailure();
        }
    }

    private static void refreshMessageTokenSync() {
        STSRequest request = new STSRequest();
        request.addParams("reason", "message");
        STSResponse stsresoponse = new RequestLogic.Builder().setTaskId("requestMessageSTSToken").
                setRequest(request).build().executeSync(STSResponse.class);
        // Message counterpart of refreshTopicTokenSync: only respCode 0 replaces the stored
        // message credentials.
        if (stsresoponse.respCode == 0) {
            UserPreferences.getInstance().saveMessageSts(stsresoponse);
        }
    }

    /**
     * 与阿里云上传和下载请求结果通知
     */
    public static abstract class TransferCallback {

        /**
         * Both methods do nothing by default, so a subclass overrides only the outcomes it needs.
         */
        public void onSuccess() {
        }

        public void onFailure() {
        }
    }
}
