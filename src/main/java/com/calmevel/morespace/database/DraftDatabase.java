/*
 * Saves, lists, updates and deletes the signed-in user's drafts in the draft table. Each row holds
 * a Draft as JSON plus its user id and draft id. Every method first checks the current session's
 * user id; when it is blank, the method does nothing or returns null, an empty list or false.
 * saveDraft issues the id that updateDraft and deleteDraft later use to find the row.
 */
package com.calmevel.morespace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;

import com.calmevel.morespace.network.koalahttp.KoalaGson;
import com.calmevel.morespace.util.Md5Util;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DraftDatabase {

    public static String saveDraft(Draft draft) {
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            // The id is the MD5 of a random UUID joined with the time since boot. It is returned
            // but not written into the draft object, so the stored JSON keeps whatever draftId the
            // caller had set.
            String draftId = Md5Util.md5(UUID.randomUUID().toString() + SystemClock.elapsedRealtime());
            ContentValues cv = new ContentValues();
            cv.put("user_id", UserPreferences.getInstance().getCurrentSession(true).id);
            cv.put("draft_id", draftId);
            cv.put("content", KoalaGson.toJson(draft));
            DatabaseManager.getInstance().insert2("draft", "user_id", cv);
            return draftId;
        }
        return null;
    }

    public static List<Draft> getDrafts() {
        List<Draft> list = new ArrayList();
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            // Newest first, by the insertion order of _id.
            Cursor cursor = DatabaseManager.getInstance().query("select content,draft_id from draft where user_id =?  ORDER BY _id DESC", new String[]{UserPreferences.getInstance().getCurrentSession(true).id});
            try {
                while (cursor.moveToNext()) {
                    String content = cursor.getString(0);
                    String draftId = cursor.getString(1);
                    // Rows whose JSON does not parse are skipped; the draft_id column then
                    // overrides the draftId held in the JSON.
                    Draft draft = (Draft) KoalaGson.fromJson(Draft.class, content);
                    if (draft != null) {
                        draft.draftId = draftId;
                        list.add(draft);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    public static void deleteDraft(String draftId) {
        if (!TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            // Matching on user_id as well means a draft id belonging to another account removes
            // nothing.
            DatabaseManager.getInstance().delete2("draft", "user_id =? and draft_id =?", new String[]{UserPreferences.getInstance().getCurrentSession(true).id, draftId});
        }
    }

    public static void updateDraft(Draft draft) {
        // A draft without an id is ignored; when no row matches, update changes nothing and no row
        // is added.
        if (!TextFormatter.isBlank(draft.draftId) && !TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            ContentValues cv = new ContentValues();
            cv.put("user_id", UserPreferences.getInstance().getCurrentSession(true).id);
            cv.put("draft_id", draft.draftId);
            cv.put("content", KoalaGson.toJson(draft));
            DatabaseManager.getInstance().update2("draft", cv, "user_id =? and draft_id =?", new String[]{UserPreferences.getInstance().getCurrentSession(true).id, draft.draftId});
        }
    }

    public static boolean hasDrafts() {
        if (TextFormatter.isBlank(UserPreferences.getInstance().getCurrentSession(true).id)) {
            return false;
        }
        Cursor cursor = DatabaseManager.getInstance().query("select draft_id from draft where user_id =? LIMIT 1", new String[]{UserPreferences.getInstance().getCurrentSession(true).id});
        try {
            // LIMIT 1 caps the count at one, so this is a presence test.
            return cursor.getCount() >= 1;
        } finally {
            cursor.close();
        }
    }

}
