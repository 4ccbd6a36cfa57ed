// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): push channel subscriptions.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import com.avos.im.packet.GroupRecord;
import com.avos.im.packet.MessagePacket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the push channels this installation is subscribed to, each with the activity a push on
 * it opens. No push server is reached; pushes can only arrive as local broadcasts.
 */
public class PushService {

    private static final Map<String, Class<? extends Activity>> channels = new HashMap<>();

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        channels.put(channel, cls);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        channels.remove(channel);
    }

    public static synchronized Set<String> getSubscribedChannels() {
        return Collections.unmodifiableSet(new java.util.HashSet<>(channels.keySet()));
    }

    /**
     * Hands a group record to the in-memory session it belongs to (see Session); dropped when that
     * session does not exist.
     */
    public static void sendGroupRecord(GroupRecord record) {
        Session session = Session.find(record.getSessionId());
        if (session != null) {
            session.onGroupRecordSent(record);
        }
    }

    /**
     * Hands a message packet to the in-memory session it belongs to; dropped when that session
     * does not exist.
     */
    public static void sendPacket(MessagePacket packet) {
        Session session = Session.find(packet.getSessionId());
        if (session != null) {
            session.onPacketSent(packet);
        }
    }
}
