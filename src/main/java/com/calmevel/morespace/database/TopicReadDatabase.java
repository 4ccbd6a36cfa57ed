/*
 * Remembers which topics were opened by storing their ids in topic_read, which has no user or
 * space column.
 */
package com.calmevel.morespace.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.morespace.network.response.model.Topic;

public class TopicReadDatabase {

    public static void markTopicRead(Topic topic) {
        // Checking first keeps each topic id stored at most once when calls go through here.
        if (!isTopicRead(topic)) {
            ContentValues cv = new ContentValues();
            cv.put("topic_id", topic.id);
            DatabaseManager.getInstance().insert2("topic_read", "topic_id", cv);
        }
    }

    public static boolean isTopicRead(Topic topic) {
        Cursor cursor = DatabaseManager.getInstance().query("select *  from topic_read where topic_id =?", new String[]{topic.id});
        // Any matching row counts as read.
        int count = cursor.getCount();
        cursor.close();
        if (count != 0) {
            return true;
        }
        return false;
    }

}
