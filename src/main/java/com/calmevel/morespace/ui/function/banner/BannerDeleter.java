/*
 * Confirms a banner deletion in a dialog, then sends the delete request. Success is posted on
 * EventBus as a BannerEvent carrying the same banner, so other components can react. Failures go
 * to ErrorMessages.
 */
package com.calmevel.morespace.ui.function.banner;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubDeleteBannerRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.event.EventBus;

public class BannerDeleter {
    /**
     * Only the positive button triggers a request. Dismissing or pressing back sends nothing.
     */
    public static void showDeleteDialog(final Banner banner, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.banner_delete));
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs on the click, so nothing reaches the server until the user confirms.
                BannerDeleter.deleteBanner(banner);
            }
        });
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private static void deleteBanner(final Banner banner) {
        // The banner id goes both into the request constructor and into the "id" parameter.
        HubDeleteBannerRequest request = new HubDeleteBannerRequest(banner.id);
        request.addParams("id", banner.id);
        new RequestLogic.Builder().setTaskId("hub_delete_banner").setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
            protected void handleResponse(GeneralResponse resp) {
                if (resp.respCode == 0) {
                    // The event carries the banner object passed to the dialog, not data from the
                    // response.
                    EventBus.getInstance().post(new BannerEvent(banner));
                }
                else {
                    // respError is read only when respCode is non-zero.
                    ErrorMessages.handleError(resp.respError.code);
                }
            }

            @Override
            protected void onResponse(GeneralResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }
}
