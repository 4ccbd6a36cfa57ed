package com.calmevel.morespace.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.morespace.controller.FlagEvent;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.network.koalahttp.KoalaGson;
import com.calmevel.morespace.network.response.model.Conversation;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.util.StringPairLogger;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the conversation table. Each row keeps the whole Conversation as JSON in
 * conversation_json, with channel, ts, space_id and user_id copied out for filtering. Every method
 * does nothing and returns its empty default when the session id is blank.
 */
public class ConversationDatabase {

    /**
     * Sum of unread_count over the conversations parsed by the last getConversations call. It is
     * reset to 0 at the start of that call.
     */
    public static int totalUnread;

    /**
     * Returns the stored ts for this channel in the current user and space, or null when there is
     * no row or no session. When several rows match, the last one read wins.
     */
    public static String getConversationTs(String channel) {
        String user_id;
        String space_id;
        String ts = null;
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            space_id = SpaceController.getInstance().getSpace().id;
            Cursor cursor = DatabaseManager.getInstance().query("select ts from conversation where user_id =? and channel =? and space_id =? ", new String[]{user_id, channel, space_id});
            while (cursor.moveToNext()) {
                ts = cursor.getString(0);
            }
            cursor.close();
        }
        return ts;
    }

    public static List<Conversation> getConversations() {
        totalUnread = 0;
        List<Conversation> list = new ArrayList();
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            String user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            String space_id = SpaceController.getInstance().getSpace().id;
            Cursor cursor = DatabaseManager.getInstance().query("select conversation_json , user_id from conversation where user_id =?  and space_id =? order by ts desc", new String[]{user_id, space_id});
            while (cursor.moveToNext()) {
                // Rows whose JSON does not parse are skipped and add nothing to totalUnread.
                Conversation conversation = KoalaGson.fromJson(Conversation.class, cursor.getString(0));
                if (conversation != null) {
                    list.add(conversation);
                    totalUnread += conversation.unread_count;
                    // Once the running total is above zero, one FlagEvent(false) is posted for
                    // each further conversation, so a single call may post several. Nothing is
                    // posted when every count is 0.
                    if (totalUnread > 0) {
                        EventBus.getInstance().post(new FlagEvent(false));
                    }
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Inserts a new row and does nothing without a session or top_message. A non-numeric
     * top_message.ts throws NumberFormatException at the parseDouble call.
     */
    public static void saveConversation(Conversation conversation) {
        String user_id;
        ContentValues cv;
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id) && conversation.top_message != null) {
            String ts = getConversationTs(conversation.channel);
            // A stored ts that differs from the incoming top message ts adds one unread. With no
            // stored row the given count is kept.
            if (!TextFormatter.isBlank(ts) && !ts.equals(conversation.top_message.ts)) {
                conversation = incrementUnreadCount(conversation);
            }
            user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            cv = new ContentValues();
            cv.put("conversation_json", KoalaGson.toJson(conversation));
            cv.put("user_id", user_id);
            cv.put("channel", conversation.channel);
            cv.put("space_id", SpaceController.getInstance().getSpace().id);
            cv.put("ts", Double.parseDouble(conversation.top_message.ts));
            // This always adds a row and never replaces an existing row for the same channel.
            DatabaseManager.getInstance().insert2("conversation", "user_id", cv);
            StringPairLogger.logInfo("ConversationDatabase", "add one conversation! channel:" + conversation.channel);
        }
    }

    /**
     * True when the two avatar URLs differ. Both users, their avatars and the first url must be
     * non-null.
     */
    public static boolean isAvatarChanged(User user, User user1) {
        return !user.avatar.url.equals(user1.avatar.url) ? true : false;
    }

    /**
     * Returns the stored conversation for the channel in the current user and space, or null. When
     * several rows match, the last one read wins.
     */
    public static Conversation getConversation(String channel) {
        String user_id;
        String space_id;
        Conversation conversation = null;
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            space_id = SpaceController.getInstance().getSpace().id;
            Cursor cursor = DatabaseManager.getInstance().query("select conversation_json from conversation where user_id =? and channel =?  and space_id =? ", new String[]{user_id, channel, space_id});
            while (cursor.moveToNext()) {
                conversation = (Conversation) KoalaGson.fromJson(Conversation.class, cursor.getString(0));
            }
            cursor.close();
        }
        return conversation;
    }

    public static List<String> getChannels() {
        String user_id;
        String space_id;
        List<String> channels = new ArrayList();
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            space_id = SpaceController.getInstance().getSpace().id;
            Cursor cursor = DatabaseManager.getInstance().query("select channel from conversation where user_id =? and space_id =? ", new String[]{user_id, space_id});
            while (cursor.moveToNext()) {
                channels.add(cursor.getString(0));
            }
            cursor.close();
        }
        return channels;
    }

    /**
     * Matches rows on user_id and channel only, and writes the current space id into them. No row
     * is created when none matches, and top_message must be non-null.
     */
    public static void updateConversation(Conversation conversation) {
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            String user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            ContentValues cv = new ContentValues();
            cv.put("conversation_json", KoalaGson.toJson(conversation));
            cv.put("user_id", user_id);
            cv.put("channel", conversation.channel);
            cv.put("space_id", SpaceController.getInstance().getSpace().id);
            cv.put("ts", Double.parseDouble(conversation.top_message.ts));
            DatabaseManager.getInstance().update2("conversation", cv, "user_id =? and channel =?", new String[]{UserPreferences.getInstance().getCurrentSession(true).id, conversation.channel});
        }
    }

    /**
     * Mutates the given instance and returns that same instance.
     */
    public static Conversation incrementUnreadCount(Conversation conversation) {
        conversation.unread_count++;
        return conversation;
    }

    /**
     * Loads every channel for the current user and space and tests membership.
     */
    public static boolean hasChannel(String channel) {
        return getChannels().contains(channel);
    }

    /**
     * Zeroes the count on the passed instance, then persists it. The stored row must already exist
     * for the change to be saved.
     */
    public static void markRead(Conversation conversation) {
        conversation.unread_count = 0;
        updateConversation(conversation);
    }
}
