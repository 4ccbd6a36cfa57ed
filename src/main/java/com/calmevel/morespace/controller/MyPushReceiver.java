/*
 * Turns each qualifying push broadcast into two actions. The first is an asynchronous space lookup
 * whose success posts a notification. The second, only when the push belongs to the space held by
 * SpaceController, is an immediate FlagMessageEvent on the event bus. Do-not-disturb mode from
 * UserPreferences suppresses both. Every notification shares one id and one PendingIntent, so each
 * new push replaces the previous notification and its target space.
 */
package com.calmevel.morespace.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.avos.avoscloud.LogUtil;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaGson;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubGetSpaceInfoRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SpaceResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;

/**
 * Handles only the "com.calmevel.hub.UPDATE_STATUS" broadcast. It parses the JSON payload, fetches
 * the space named by its identifier, and posts a notification once that space arrives.
 */
public class MyPushReceiver extends BroadcastReceiver {
    /**
     * Fixed at -1 and passed to every notify call, so only the latest notification is shown.
     */
    private int notificationId = -1;

    /**
     * The title comes from the push type: "message" maps to the private chat string,
     * "notification" to the notification string, and any other type leaves the title empty.
     * Tapping the notification opens HomeActivity with the fetched space as the "intent_space"
     * extra.
     */
    private void showNotification(final WrapperData wrapper, final Context context, final Space space) {
        String defaultContent = "";
        switch (wrapper.data.type) {
            case "message":
                defaultContent = context.getString(R.string.private_chat);
                break;
            case "notification":
                defaultContent = context.getString(R.string.notification);
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_space", space);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras each
        // new push overwrites.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setContentTitle((CharSequence) defaultContent)
                .setSubText(space.name)
                .setContentText(wrapper.content)
                .setContentIntent(pendingIntent)
                .setTicker("New message")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL);

        // On API 21 and above the notification also shows its time, hides its content on secure
        // lock screens, and carries a full-screen intent, which lets it appear as a heads-up
        // alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setShowWhen(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory("msg")
                    .setFullScreenIntent(pendingIntent, true)
                    .setSmallIcon(R.mipmap.icon_notify_logo);
        } else {
            builder.setSmallIcon(R.mipmap.icon_notify_logo);
        }

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);

    }


    private void loadSpaceAndNotify(final String name, final Context context, final WrapperData wrapper) {
        HubGetSpaceInfoRequest getSpaceInfoRequest = new HubGetSpaceInfoRequest(name);
        getSpaceInfoRequest.addParams("identifier", name);

        RequestLogic.Builder builder = new RequestLogic.Builder()
                .setRequest(getSpaceInfoRequest)
                .setTaskId("hub_space_info")
                .setListener(new KoalaTaskListener<SpaceResponse>() {
                    protected void handleSpaceResponse(final SpaceResponse response) {
                        // A respCode of 0 marks success; any other code drops the push without a
                        // notification.
                        if (response.respCode == 0) {
                            Space space = response.clone();
                            showNotification(wrapper, context, space);
                        }

                    }

                    @Override
                    protected void onResponse(SpaceResponse response) {
                        handleSpaceResponse(response);
                    }
                });

        RequestLogic logic = builder.build();
        logic.execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.log.d("MyPushReceiver", "Get Broadcat");
        boolean isDisturbMode = UserPreferences.getInstance().isDisturbMode();

        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("com.calmevel.hub.UPDATE_STATUS")) {
                // The payload is JSON stored under the "com.avos.avoscloud.Data" extra and parsed
                // into WrapperData.
                String string = intent.getExtras().getString("com.avos.avoscloud.Data");
                WrapperData wrapper = KoalaGson.fromJson(WrapperData.class, string);

                if (wrapper != null && !isDisturbMode && !TextFormatter.isBlank(wrapper.data.identifier)) {
                    loadSpaceAndNotify(wrapper.data.identifier, context, wrapper);
                    // This event is posted right away without waiting for the space lookup, and
                    // only when the push names the current space.
                    if (wrapper.data.identifier.equals(SpaceController.getInstance().getSpace().identifier)) {
                        EventBus.getInstance().post(new FlagMessageEvent(false, wrapper.data.type));
                    }
                }
            }
        }
    }

}
