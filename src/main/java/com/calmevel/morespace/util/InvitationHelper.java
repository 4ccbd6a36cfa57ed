/*
 * Routes the user from an activity into the invitation flow. Without a space from SpaceController
 * it goes straight to registration. Otherwise it asks the server through RequestLogic and, from
 * the reply, stores the shared app URL and opens either the invitation-code screen or
 * registration. Every screen is started from the application context, not from the calling
 * activity.
 */
package com.calmevel.morespace.util;

import android.app.Activity;
import android.content.Intent;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.InvitationActivity;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.InvitationRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.InvitationResponse;
import com.calmevel.morespace.ui.function.login.UserRegisterActivity;

/**
 * description:打开邀请码页面。
 */
public class InvitationHelper {

    private static void openInvitation() {
        if (SpaceController.getInstance().getSpace() == null){
            Intent it = new Intent();
            it.setClass(MainApplication.getInstance(), UserRegisterActivity.class);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so
            // each launch here sets it.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getInstance().startActivity(it);
        } else {
            InvitationRequest request = new InvitationRequest();
            // The request runs asynchronously under task id "invitation", so openInvitation
            // returns before any screen opens.
            new RequestLogic.Builder()
                    .setRequest(request)
                    .setTaskId("invitation")
                    .setListener(new KoalaTaskListener<InvitationResponse>() {
                        @Override
                        protected void onResponse(InvitationResponse response) {
                            handleInvitationResponse((InvitationResponse) response);
                        }

                        protected void handleInvitationResponse(InvitationResponse response) {
                            // A respCode of 0 means success, and only then are myapp_url and
                            // enable_invitation_code read.
                            if(response.respCode == 0){
                                //分享保存
                                UserPreferences.getInstance().saveAppUrl(response.myapp_url);
                                // True opens InvitationActivity; false falls back to the same
                                // registration screen used when there is no space.
                                if (response.enable_invitation_code){
                                    Intent it = new Intent();
                                    it.setClass(MainApplication.getInstance(), InvitationActivity.class);
                                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MainApplication.getInstance().startActivity(it);
                                } else {
                                    Intent it = new Intent();
                                    it.setClass(MainApplication.getInstance(), UserRegisterActivity.class);
                                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MainApplication.getInstance().startActivity(it);
                                }
                            } else {
                                // Any non-zero respCode hands the server error code to
                                // ErrorMessages instead of opening a screen.
                                ErrorMessages.handleError(response.respError.code);
                            }
                        }
                    }).build().execute();
        }
    }
    
    public static void showInvitation(Activity context) {
        // The caller is passed to MainApplication.setCurrentActivity before the flow starts; it is
        // not used as the launch context.
        MainApplication.setCurrentActivity(context);
    	openInvitation();
    }
}
