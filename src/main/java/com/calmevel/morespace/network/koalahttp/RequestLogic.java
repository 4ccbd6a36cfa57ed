/*
 * Holds a BaseRequest, a task id and an optional KoalaTaskListener assembled through the nested
 * Builder. It runs the request either as a LogicTask handed to ExecuteHelper's logic helper, or
 * synchronously on the caller's thread. Both paths end in RequestHandler.generalRequestSync.
 * build() copies the task id into request.tag, so setRequest must be called before build.
 */
package com.calmevel.morespace.network.koalahttp;

import com.calmevel.morespace.network.request.BaseRequest;
import com.calmevel.morespace.network.response.BaseResponse;

public class RequestLogic {

    private String id;
    private BaseRequest request;
    private KoalaTaskListener listener;

    private RequestLogic(Builder builder) {
        this.id = builder.id;
        this.request = builder.request;
        this.listener = builder.listener;
    }

    public <T extends BaseResponse> void execute() {
        ExecuteHelper.getLogicHelper().execute(new LogicTask(id) {
            @Override
            protected void execute() {
                // The response type is derived from the listener by KoalaHttpUtils.parserClass, or is BaseResponse without one.
                BaseResponse response = RequestLogic.this.listener != null
                        ? RequestHandler.generalRequestSync(KoalaHttpUtils.parserClass(RequestLogic.this.listener), RequestLogic.this.request)
                        : RequestHandler.generalRequestSync(BaseResponse.class, RequestLogic.this.request);
                // The listener receives the result even when it is null, which happens when the
                // response class cannot be instantiated.
                if(RequestLogic.this.listener != null) { RequestLogic.this.listener.onResponseResult(response); }
            }
        });
    }

    /**
     * Blocks the calling thread through connect and body read, and never notifies the listener.
     */
    public <T extends BaseResponse> T executeSync(Class<T> classType) {
        return RequestHandler.generalRequestSync(classType, request);
    }

    public static class Builder {

        private String id;
        private BaseRequest request;
        private KoalaTaskListener listener;

        public RequestLogic build() {
            // A request left unset makes this line throw a NullPointerException.
            request.tag = id;
            return new RequestLogic(this);
        }

        public Builder setTaskId(String val) {
            id = val;
            return this;
        }

        public Builder setRequest(BaseRequest val) {
            request = val;
            return this;
        }

        public Builder setListener(KoalaTaskListener val) {
            listener = val;
            return this;
        }

    }

}
