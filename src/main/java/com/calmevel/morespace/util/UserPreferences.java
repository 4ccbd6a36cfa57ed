package com.calmevel.morespace.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.TextView;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.network.koalahttp.KoalaGson;
import com.calmevel.morespace.network.response.STSResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.UserRolesResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.network.response.model.Token;

import java.util.UUID;

/**
 * Everything the app keeps about the signed-in user between runs: the session with its token,
 * the user's roles, the OSS credentials, list timestamps, the last opened space and a few
 * settings. Objects are stored as JSON in the application's SharedPreferences and read back on
 * every call, so a value is never older than the last save.
 */
public class UserPreferences {

    private static final String PREFS_NAME = "user_preferences";

    private static final String KEY_SESSION = "session";
    private static final String KEY_USER_ROLES = "user_roles";
    private static final String KEY_BOARD_SIZE = "board_size";
    private static final String KEY_TOPIC_STS = "topic_sts";
    private static final String KEY_MESSAGE_STS = "message_sts";
    private static final String KEY_TOPIC_TS = "topic_ts";
    private static final String KEY_NOTIFY_TS = "notify_ts";
    private static final String KEY_APP_URL = "app_url";
    private static final String KEY_DISTURB_MODE = "disturb_mode";
    private static final String KEY_LAST_SPACE = "last_space";
    private static final String KEY_DEVICE_ID = "device_id";

    private static volatile UserPreferences instance;

    public static UserPreferences getInstance() {
        if (instance == null) {
            synchronized (UserPreferences.class) {
                if (instance == null) {
                    instance = new UserPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * Looked up on each call, so the preferences always belong to the running application.
     */
    private SharedPreferences getPreferences() {
        return MainApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void putObject(String key, Object value) {
        if (value == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            getPreferences().edit().putString(key, KoalaGson.toJson(value)).apply();
        }
    }

    private <T> T getObject(String key, Class<T> classOfT) {
        return KoalaGson.fromJson(classOfT, getPreferences().getString(key, null));
    }

    /**
     * Wipes every stored value; used on logout.
     */
    public synchronized void clear() {
        getPreferences().edit().clear().apply();
    }

    // ---- session ----

    /**
     * Replaces the stored session, token included.
     */
    public synchronized void saveSession(SessionResponse session) {
        putObject(KEY_SESSION, session);
    }

    /**
     * Stores a user info reply as the session. Such a reply carries no access token, so the token
     * of the stored session is kept.
     */
    public synchronized void updateSession(SessionResponse session) {
        SessionResponse stored = getCachedSession();
        if (stored != null && (session.access_token == null
                || TextFormatter.isBlank(session.access_token.token))) {
            session.access_token = stored.access_token;
        }
        putObject(KEY_SESSION, session);
    }

    /**
     * The stored session, or null when nobody is signed in.
     */
    public SessionResponse getCachedSession() {
        return getObject(KEY_SESSION, SessionResponse.class);
    }

    /**
     * The stored session. With create true an empty session (blank id) stands in when nobody is
     * signed in, so the result is never null; with false the result is null then.
     */
    public SessionResponse getCurrentSession(boolean create) {
        SessionResponse session = getCachedSession();
        if (session == null && create) {
            session = new SessionResponse();
        }
        return session;
    }

    public SessionResponse getSession(boolean create) {
        return getCurrentSession(create);
    }

    /**
     * Never null: an empty session when nobody is signed in.
     */
    public SessionResponse getSession() {
        return getCurrentSession(true);
    }

    /**
     * The access token of the stored session, or null when signed out.
     */
    public Token getToken() {
        SessionResponse session = getCachedSession();
        if (session == null || session.access_token == null
                || TextFormatter.isBlank(session.access_token.token)) {
            return null;
        }
        return session.access_token;
    }

    // ---- roles ----

    public void saveUserRoles(UserRolesResponse userRoles) {
        putObject(KEY_USER_ROLES, userRoles);
    }

    /**
     * Never null: roles with every list empty when none are stored.
     */
    public UserRolesResponse getUserRoles() {
        UserRolesResponse userRoles = getObject(KEY_USER_ROLES, UserRolesResponse.class);
        if (userRoles == null) {
            userRoles = new UserRolesResponse();
        }
        return userRoles;
    }

    public void saveBoardSize(int boardSize) {
        getPreferences().edit().putInt(KEY_BOARD_SIZE, boardSize).apply();
    }

    public int getBoardSize() {
        return getPreferences().getInt(KEY_BOARD_SIZE, 0);
    }

    // ---- OSS credentials ----

    public void saveTopicSts(STSResponse sts) {
        putObject(KEY_TOPIC_STS, sts);
    }

    /**
     * Null until credentials were saved.
     */
    public STSResponse getTopicSts() {
        return getObject(KEY_TOPIC_STS, STSResponse.class);
    }

    public void saveMessageSts(STSResponse sts) {
        putObject(KEY_MESSAGE_STS, sts);
    }

    public STSResponse getMessageSts() {
        return getObject(KEY_MESSAGE_STS, STSResponse.class);
    }

    // ---- timestamps ----

    public void saveTopicTs(String ts) {
        getPreferences().edit().putString(KEY_TOPIC_TS, ts).apply();
    }

    /** "0" until a topic ts is saved: LatestTopicsFragment compares it as a number. */
    public String getTopicTs() {
        return getPreferences().getString(KEY_TOPIC_TS, "0");
    }

    public void saveNotifyTs(String ts) {
        getPreferences().edit().putString(KEY_NOTIFY_TS, ts).apply();
    }

    public String getNotifyTs() {
        return getPreferences().getString(KEY_NOTIFY_TS, null);
    }

    // ---- settings ----

    public void saveAppUrl(String appUrl) {
        getPreferences().edit().putString(KEY_APP_URL, appUrl).apply();
    }

    public void saveDisturbMode(boolean disturbMode) {
        getPreferences().edit().putBoolean(KEY_DISTURB_MODE, disturbMode).apply();
    }

    public boolean isDisturbMode() {
        return getPreferences().getBoolean(KEY_DISTURB_MODE, false);
    }

    // ---- last space ----

    /**
     * Only SpaceController calls this, whenever the current space changes.
     */
    public void saveLastSpace(Space space) {
        putObject(KEY_LAST_SPACE, space);
    }

    /**
     * The space opened last, or null.
     */
    public Space getLastSpace() {
        return getObject(KEY_LAST_SPACE, Space.class);
    }

    public void clearLastSpace() {
        getPreferences().edit().remove(KEY_LAST_SPACE).apply();
    }

    /**
     * A random id made on first use and kept from then on.
     */
    public synchronized String getDeviceId() {
        String deviceId = getPreferences().getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            getPreferences().edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Gives the text view a bold or a normal typeface.
     */
    public void setBold(TextView textView, boolean bold) {
        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL),
                bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
