/*
 * Caches chat messages locally as JSON rows scoped to the signed-in user and current space, and
 * keeps the matching conversation row current through ConversationDatabase. saveMessage inserts a
 * message unless its id already exists in the channel, then updates the conversation when the
 * message is newer. getMessages reads a channel newest first, fifteen at a time, and marks time
 * labels using the shared lastShownTime. Its first-page call, with ts null, resets that value, so
 * calls for older pages must follow it in order. The getLastTs methods give the newest stored ts,
 * or 0.
 */
package com.calmevel.morespace.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.network.koalahttp.KoalaGson;
import com.calmevel.morespace.network.response.model.Conversation;
import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.util.StringPairLogger;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MessageDatabase {

    /**
     * Ts of the last message given a time label while paging; starting at Double.MAX_VALUE means
     * the first message read is always labelled.
     */
    private static double lastShownTime = Double.MAX_VALUE;

    public static double getLastTsAll() {
        String user_id;
        String space_id;
        double last_ts_all = 0.0d;
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            space_id = SpaceController.getInstance().getSpace().id;
            // At most one row comes back, so the loop sets the value once, or leaves 0 when the
            // user has no messages in this space.
            Cursor cursor = DatabaseManager.getInstance().query(" select ts from message where user_id =? and message_space_id =? order by ts desc limit 1", new String[]{user_id, space_id});
            while (cursor.moveToNext()) {
                last_ts_all = cursor.getDouble(0);
            }
            cursor.close();
        }
        // BigDecimal prints the double as a plain decimal instead of scientific notation; for
        // example, 1.5E9 is logged as 1500000000.
        StringPairLogger.logInfo("MessageDatabase", "last_ts_all " + new BigDecimal(last_ts_all).stripTrailingZeros().toPlainString());
        return last_ts_all;
    }

    public static List<String> getMessageIds(String channel) {
        List<String> list = new ArrayList();
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            String user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            String space_id = SpaceController.getInstance().getSpace().id;
            Cursor cursor = null;
            // A null channel leaves the cursor null, so the result is an empty list.
            if (channel != null) {
                cursor = DatabaseManager.getInstance().query("select message_id from message where user_id =? and channel =? and message_space_id =? ", new String[]{user_id, channel, space_id});
            }
            while (cursor != null && cursor.moveToNext()) {
                // Holds the message_id value; blank ids are skipped.
                String ts = cursor.getString(0);
                if (!TextFormatter.isBlank(ts)) {
                    list.add(ts);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static List<ConversationMessage> getMessages(String channel, String ts) {
        List<ConversationMessage> list = new ArrayList();
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            String user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            String space_id = SpaceController.getInstance().getSpace().id;
            Cursor cursor = null;
            // ts null marks a first page and resets the time-label state. With no channel, every
            // message of the space is read, unordered and unlimited; with a channel, only the
            // newest 15.
            if (ts == null) {
                lastShownTime = Double.MAX_VALUE;
                if (channel == null) {
                    cursor = DatabaseManager.getInstance().query(" select message_json from message where message_space_id =? and user_id = ?", new String[]{space_id, user_id});
                } else {
                    cursor = DatabaseManager.getInstance().query("select message_json from message where user_id =? and channel =? and message_space_id =? order by ts desc limit 15", new String[]{user_id, channel, space_id});
                }
            } else {
                // Older page: the 15 newest messages strictly before ts; the bound string is
                // compared numerically against the double column.
                cursor = DatabaseManager.getInstance().query("select message_json from message where user_id =? and channel =? and message_space_id =? and ts < ? order by ts desc limit 15 ", new String[]{user_id, channel, space_id, ts});
            }
            while (cursor.moveToNext()) {
                ConversationMessage message = KoalaGson.fromJson(ConversationMessage.class, cursor.getString(cursor.getColumnIndex("message_json")));
                if (message != null) {
                    // Messages sent by the session user are tagged out_message, and all others
                    // in_message.
                    if (message.sender.id.equals(UserPreferences.getInstance().getCurrentSession(true).id)) {
                        message.setMessageType("out_message");
                    } else {
                        message.setMessageType("in_message");
                    }
                    // Show a time label only when enough time lies between this message and the last labelled one
                    if (lastShownTime - Double.valueOf(message.ts) > 1000.0) {
                        // For paged reads, rows arrive newest first, so the gap is positive. For
                        // example, with lastShownTime 5000, ts 4500 gives 500 and no label; then
                        // ts 3900 gives 1100, so it is labelled and becomes the new reference.
                        lastShownTime = Double.valueOf(message.ts);
                        message.showTime = true;
                    } else {
                        message.showTime = false;
                    }
                    // For older pages, the list keeps only messages strictly before ts, the same
                    // bound the query uses.
                    if (ts != null) {
                        if (Double.valueOf(message.ts) < Double.valueOf(ts)) {
                            list.add(message);
                        }
                    } else {
                        list.add(message);
                    }
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * synchronized on the class, so the duplicate check and the insert of one call do not
     * interleave with another save made through this class.
     */
    public synchronized static void saveMessage(ConversationMessage message) {
        String user_id;
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            // A duplicate id in the channel skips the insert, but the conversation update below
            // still runs.
            boolean hasMessage = hasMessage(message);
            user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            ContentValues cv;
            if (!hasMessage) {
                cv = new ContentValues();
                cv.put("channel", message.channel);
                // ts is stored as a double so ordering and range queries are numeric; a
                // non-numeric ts throws NumberFormatException here.
                cv.put("ts", Double.parseDouble(message.ts));
                cv.put("user_id", user_id);
                cv.put("message_id", message.id);
                cv.put("message_space_id", SpaceController.getInstance().getSpace().id);
                cv.put("message_json", KoalaGson.toJson(message));
                DatabaseManager.getInstance().insert2("message", "user_id", cv);
            }
            Conversation conversation = ConversationDatabase.getConversation(message.channel);
            if (conversation != null) {
                // Only a message newer than the stored top message changes the conversation. For
                // example, ts 200.5 against a top of 199.0 replaces it, while an equal or older ts
                // leaves the row as it is.
                if (Double.parseDouble(message.ts) > Double.parseDouble(conversation.top_message.ts)) {
                    conversation.top_message = message;
                    if (!conversation.top_message.sender.id.equals(UserPreferences.getInstance().getCurrentSession(true).id)) {
                        // The user's own messages never raise the unread count or replace the
                        // partner.
                        conversation.unread_count++;
                        if (isUserChanged(conversation.partner, message.sender)) {
                            conversation.partner = message.sender;
                        }
                    }
                    ConversationDatabase.updateConversation(conversation);
                }
            } else {
                // The first message of a channel creates its conversation with this message on
                // top, the sender as partner and read_ts cleared; the unread count is set to 1
                // only when someone else sent it.
                conversation = new Conversation();
                conversation.channel = message.channel;
                conversation.top_message = message;
                if (!conversation.top_message.sender.id.equals(UserPreferences.getInstance().getCurrentSession(true).id)) {
                    conversation.unread_count = 1;
                }
                conversation.partner = message.sender;
                conversation.read_ts = null;
                ConversationDatabase.saveConversation(conversation);
            }
        }
    }

    /**
     * Holds the class lock for the whole list and saves each message in list order.
     */
    public synchronized static void saveMessages(List<ConversationMessage> list) {
        for (ConversationMessage message : list) {
            saveMessage(message);
        }
    }

    private static boolean isUserChanged(User user, User usr1) {
        // The partner is replaced when either the username or the avatar url differs from the
        // sender's.
        return !user.username.equals(usr1.username) || !user.avatar.url.equals(usr1.avatar.url);
    }

    /**
     * Same as getLastTsAll but for one channel; returns 0 when the channel has no stored messages
     * or no user is signed in.
     */
    public static double getLastTs(String channel) {
        String user_id;
        String space_id;
        double lastTs = 0.0d;
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            user_id = UserPreferences.getInstance().getCurrentSession(true).id;
            space_id = SpaceController.getInstance().getSpace().id;
            Cursor cursor = DatabaseManager.getInstance().query(" select ts from message where user_id =? and channel =? and message_space_id =? order by ts desc limit 1", new String[]{user_id, channel, space_id});
            while (cursor.moveToNext()) {
                lastTs = cursor.getDouble(0);
            }
            cursor.close();
        }
        return lastTs;
    }

    public static boolean hasMessage(ConversationMessage conversationMessage) {
        // Loads every stored id of the message's channel and checks whether this id is among them.
        return getMessageIds(conversationMessage.channel).contains(conversationMessage.id);
    }

}
