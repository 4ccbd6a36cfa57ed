package com.calmevel.morespace.controller;

import com.avos.avoscloud.PushService;
import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;

/**
 * Subscribes this installation to the LeanCloud push channel named by the session's push_id,
 * and unsubscribes it again. Pushes then arrive through MyPushReceiver.
 */
public class PushController {

    private static volatile PushController instance;

    /**
     * The channel subscribed last, so it can be left when the push_id is gone.
     */
    private String channel;

    public static PushController getInstance() {
        if (instance == null) {
            synchronized (PushController.class) {
                if (instance == null) {
                    instance = new PushController();
                }
            }
        }
        return instance;
    }

    public synchronized void registerPush() {
        String pushId = UserPreferences.getInstance().getSession().push_id;
        if (TextFormatter.isBlank(pushId)) {
            return;
        }
        if (channel != null && !channel.equals(pushId)) {
            PushService.unsubscribe(MainApplication.getInstance(), channel);
        }
        PushService.subscribe(MainApplication.getInstance(), pushId, HomeActivity.class);
        channel = pushId;
    }

    public synchronized void unregisterPush() {
        if (channel != null) {
            PushService.unsubscribe(MainApplication.getInstance(), channel);
            channel = null;
        }
    }
}
