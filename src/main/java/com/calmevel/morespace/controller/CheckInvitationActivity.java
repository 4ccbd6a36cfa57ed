/*
 * Shows a loading dialog and decides where the app goes next. If a token is already stored it
 * opens the home screen at once; otherwise, after 500 ms, it asks the server whether invitation
 * codes are required. A successful reply stores the returned app URL and opens either the
 * invitation screen or home. A failed reply is retried once while the network is up. Navigation
 * and the retry are queued on one main-looper handler whose pending work is removed in onDestroy.
 */
package com.calmevel.morespace.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.InvitationRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.InvitationResponse;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.LoadingDialog;

public class CheckInvitationActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    /**
     * Shared by openHome, goToInvitation and the retry, so that onDestroy can drop all of their
     * pending runnables with one call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean invitationEnabled;
    /**
     * Set before the first retry is scheduled, so a second failed reply opens home instead of
     * retrying again. At most two requests are made from the callback path.
     */
    private boolean invitationRetried;


    /**
     * Posting with delay 0 defers the switch to a later main-thread message, after the current
     * callback returns. The dialog is dismissed before finish() so it is not left attached to a
     * finished activity.
     */
    private void openHome(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                Intent intent=new Intent();
                intent.setClass(CheckInvitationActivity.this,HomeActivity.class);
                // Clearing the task makes HomeActivity the only activity in it, so Back from home
                // cannot return to this check screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        },0);
    };

    /**
     * No task flags are set here, unlike openHome, so screens below this one stay in the back
     * stack; only this activity is finished.
     */
    private void goToInvitation(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                Intent intent=new Intent();
                intent.setClass(CheckInvitationActivity.this,InvitationActivity.class);
                startActivity(intent);
                finish();
            }
        },0);
    };

    private void requestInvitation() {
        InvitationRequest request = new InvitationRequest();
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("invitation")
                .setListener(new KoalaTaskListener<InvitationResponse>() {
                    protected void handleResponse(InvitationResponse response) {
                        // respCode 0 marks success; only then are myapp_url and
                        // enable_invitation_code read from the response.
                        if (response.respCode == 0){
                          // The URL is saved before either navigation is posted, so the next
                          // screen can already read it from UserPreferences.
                          UserPreferences.getInstance().saveAppUrl(response.myapp_url);
                            invitationEnabled = response.enable_invitation_code;
                            if(invitationEnabled){
                                goToInvitation();
                            } else {
                                openHome();
                            }

                        } else {
                            // On any other code the request is repeated once, 500 ms later, while
                            // the network is reachable, then home is opened. Without network only
                            // a toast is shown and no navigation happens.
                            if(SystemInfoUtils.isNetworkAvailable(MainApplication.getInstance())) {
                                if (invitationRetried) {
                                    openHome();
                                } else {
                                    invitationRetried = true;
                                    // The retry waits 500 ms and then calls requestInvitation
                                    // again through the shared handler, so leaving the screen
                                    // cancels it.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestInvitation();
                                        }
                                    }, 500);
                                }
                            } else {
                                // The loading dialog stays visible here and nothing retries, so
                                // the user stays on this screen with the toast.
                                ToastUtil.showResToast(R.string.no_network);
                            }
                        }
                    }

                    @Override
                    protected void onResponse(InvitationResponse response) {
                        handleResponse(response);
                    }
                })
                .build()
                .execute();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_invitation);
        loadingDialog =new LoadingDialog(this);
        loadingDialog.show();
        // A null token means no logged-in user, so the invitation check runs. Any stored token
        // skips the request and goes straight home.
        if (UserPreferences.getInstance().getToken() == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestInvitation();
                }
            }, 500);
        } else {
            openHome();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes every queued navigation and retry on the field handler, so none of them runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
