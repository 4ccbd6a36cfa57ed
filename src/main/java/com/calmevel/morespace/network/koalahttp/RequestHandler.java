/*
 * Runs one request synchronously through KoalaHttpLoader and turns the result into an instance of
 * the caller's response type. Callers therefore read status from respCode and respError rather
 * than catching exceptions. The body is read fully and the response closed before the status is
 * checked. Successful bodies are parsed with KoalaGson; failed ones are matched to a KoalaError. A
 * 401 while a token is stored posts an EmptyEvent on the EventBus.
 */
package com.calmevel.morespace.network.koalahttp;

import okhttp3.Response;

import com.calmevel.morespace.controller.EmptyEvent;
import com.calmevel.morespace.util.StringPairLogger;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.response.BaseResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class RequestHandler {

    /**
     * Returns null when classType is null or cannot be instantiated. Otherwise respCode is 0 on
     * success, -1 for an unparsable success body, -2 when there is no response, -3 on IOException,
     * and response.code() for any other outcome.
     */
    public static <T extends BaseResponse> T generalRequestSync(Class<T> classType, BaseRequest request) {
        T vo = null;
        try {
            // The request is serialized only for logging, and request.tag prefixes both the
            // request and response log lines so they can be paired.
            StringPairLogger.logInfo(request.tag + " ---> Request --->", KoalaGson.toJson(request));
            Response response = KoalaHttpLoader.getInstance().syncTask(request);
            if(response != null) {
                // The body can be consumed only once, so it is read into a string here and reused
                // below; status and headers stay readable after close.
                String jsonStr = response.body().string();
                response.close();
                StringPairLogger.logInfo(request.tag + " ---> response --->", jsonStr);
                if(response.isSuccessful()) {
                    if(classType != null) {
                        // A blank successful body, such as a 204, still yields an empty instance
                        // with respCode 0. Unlike the parsed path, headers stay unset and
                        // onResponseFinish is not called.
                        if(TextFormatter.isBlank(jsonStr)) {
                            try {
                                vo = classType.newInstance();
                            } catch (Exception e) { return null; }
                            vo.baseRequest = request;
                            vo.respCode = 0;
                        } else {
                            // A null result from fromJson is treated as a parse failure in the
                            // else branch.
                            vo = KoalaGson.fromJson(classType, jsonStr);
                            if(vo != null) {
                                vo.baseRequest = request;
                                vo.respCode = 0;
                                // onResponseFinish runs last, so it can rely on baseRequest,
                                // respCode and headers already being set.
                                vo.headers = response.headers();
                                vo.onResponseFinish();
                            } else {
                                try {
                                    vo = classType.newInstance();
                                } catch (Exception e) { return null; }
                                vo.baseRequest = request;
                                vo.respCode = -1;
                                vo.respError = new KoalaError("PARSER_ERROR");
                            }
                        }
                    }
                } else {
                    if(classType != null) {
                        try {
                            vo = classType.newInstance();
                        } catch (Exception e) { return null; }
                        vo.baseRequest = request;
                        // The HTTP status is copied as is, e.g. 404 gives respCode 404. respError
                        // starts as an empty KoalaError so a later branch can fill in its code.
                        vo.respCode = response.code();
                        vo.respError = new KoalaError();
                        // The event is posted only for 401 and only while a token is stored;
                        // without a token nothing is posted.
                        if(vo.respCode == 401 && UserPreferences.getInstance().getToken() != null){
                            EventBus.getInstance().post(new EmptyEvent());
                        }
                        // This one exact URL gets its error from a flat JSON object's error_code
                        // field. If the body is not JSON, the empty KoalaError is kept.
                        if (request.url.equals("https://api.weibo.com/2/users/show.json")){
                            try {
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                vo.respError = new KoalaError(jsonObject.optString("error_code"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            // All other endpoints parse the body as a KoalaError wrapper and keep
                            // its nested error. An unparsable body sets the code to NO_RESPONSE.
                            KoalaError errorVo = KoalaGson.fromJson(KoalaError.class, jsonStr);
                            if(errorVo != null) {
                                vo.respError = errorVo.error;
                            } else {
                                vo.respError.code = "NO_RESPONSE";
                            }
                        }
                    }
                }
            } else {
                // The loader returned null, so no status or body exists to inspect.
                if(classType != null) {
                    try {
                        vo = classType.newInstance();
                    } catch (Exception e) { return null; }
                    vo.baseRequest = request;
                    vo.respCode = -2;
                    vo.respError = new KoalaError("NO_RESPONSE");
                }
            }
        } catch (IOException e) {
            // Covers I/O failure both in the call and while reading the body string.
            if(classType != null) {
                try {
                    vo = classType.newInstance();
                } catch (Exception ex) { return null; }
                vo.baseRequest = request;
                vo.respCode = -3;
                vo.respError = new KoalaError("NETWORK_ERROR");
            }
        }
        // Null only when classType is null or cannot be instantiated; every other path returns a
        // populated instance.
        return vo;
    }

}
