/*
 * Keeps a single Faye connection for instant messages, running over an OkHttp WebSocket. connect
 * or initSubscription asks the server for the channel list. On success, initFaye closes any old
 * socket, opens a new one with an auth extension and subscribes each channel to one shared
 * callback. That callback hands new chat messages to IMController and joins the channels announced
 * in "subscribe" messages. initFaye, subscribe and the worker in disconnect all lock the instance,
 * so a reconnect and a teardown do not interleave on the call and faye fields.
 */
package com.calmevel.morespace.network.im;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ws.WebSocketCall;

import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.database.MessageDatabase;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaGson;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.OkHttpUtils;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.SubscriptionRequest;
import com.calmevel.morespace.network.response.SubscriptionResponse;
import com.calmevel.morespace.network.response.model.ConversationMessage;
import com.calmevel.morespace.ui.function.im.IMController;
import com.calmevel.morespace.util.StringPairLogger;
import com.calmevel.morespace.util.UserPreferences;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.okfaye.Faye;

public class WebSocketClient {
    private static volatile WebSocketClient instance = null;

    /**
     * call and faye are replaced together in initFaye and cleared together in disconnect.
     */
    private WebSocketCall call;
    private Faye faye;
    private boolean fromFaye;
    private OkHttpClient client;
    private Request request;
    private Faye.ErrorListener errorListener = new Faye.ErrorListener() {
        @Override
        public void error(IOException e, int i, String s) {
        }

    };

    /**
     * Receives each channel message as raw JSON text with a "type" field plus either a "message"
     * or a "subscriptions" field.
     */
    private Faye.Callback<String> callback = new Faye.Callback<String>() {
        @Override
        public void callback(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                String type = jsonObject.optString("type");
                String message = jsonObject.optString("message");

                if ("message".equals(type)) {
                    // The message field is itself a JSON string and is parsed again into a
                    // ConversationMessage; KoalaGson returns null for an empty or unparsable
                    // string.
                    final ConversationMessage conversationMessage = KoalaGson.fromJson(ConversationMessage.class, message);
                    if (!MessageDatabase.hasMessage(conversationMessage) && conversationMessage!=null) {
                        // Only messages not already in MessageDatabase reach downloadMedia, so a
                        // message delivered twice is handled once.
                        IMController.getInstance().downloadMedia(conversationMessage, true);
                        StringPairLogger.logInfo("IMFaye", " new Message: " + conversationMessage.text + " type:" + conversationMessage.media_type + " from " + conversationMessage.sender.username);
                    }

                } else if ("subscribe".equals(type)) {
                    JSONArray subscriptions = jsonObject.optJSONArray("subscriptions");
                    for (int i = 0; i < subscriptions.length(); i++) {
                        // Each announced channel is subscribed on the current faye with this same
                        // callback.
                        subscribe(subscriptions.getString(i));
                        StringPairLogger.logInfo("IMFaye", " new subscribe : " + subscriptions.getString(i));
                    }

                }


            } catch (JSONException e) {
                // Malformed JSON is printed and the message is dropped.
                e.printStackTrace();
            }

        }

    };

    public static WebSocketClient getInstance() {
        if (instance == null) {
            synchronized (WebSocketClient.class) {
                if (instance == null) {
                    instance = new WebSocketClient();
                }
            }
        }
        return instance;
    }

    private WebSocketClient() {
        client = OkHttpUtils.getInstance().getIMClient();
        // The Faye URL is read once here, and the same request is reused for every reconnect.
        request = new Request.Builder().url(NetworkConstants.getInstance().getFayeHost()).build();
    }

    /**
     * Needs a stored token and a current space. Any exception during setup is printed, and setup
     * stops at that point.
     */
    private synchronized void initFaye(List<String> subscriptions) {
        try {
            // Tears down the previous socket first so that only one connection stays open across
            // reconnects.
            closeConnection();
            call = WebSocketCall.create(client, request);
            faye = Faye.create(client, call);
            FayeExtension extension = new FayeExtension();
            extension.version = "v1";
            extension.accessToken = UserPreferences.getInstance().getToken().token;
            extension.space_id = SpaceController.getInstance().getSpace().id;
            faye.setExtension(extension);
            faye.setErrorListener(errorListener);
            for (String str : subscriptions) {
                // All channels share one callback, which tells messages apart by their "type"
                // field.
                faye.subscribe(str, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no token is stored. Otherwise the connection opens asynchronously once the
     * subscription request answers.
     */
    public void connect() {
        if (UserPreferences.getInstance().getToken() != null) {
            initSubscription();
        }
    }

    /**
     * Disconnects Faye only when connected, the same state isConnected checks, and cancels the
     * socket call.
     */
    private void closeConnection() {
        if (faye != null && faye.getState() == Faye.CONNECTED) {
            faye.disconnect();
        }
        if (call != null) {
            // The cancel runs whatever the Faye state is, so a socket that is still connecting is
            // stopped too.
            call.cancel();
        }
    }

    /**
     * Runs on its own thread.
     */
    public void disconnect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (WebSocketClient.this) {
                    // Only a client that has set up Faye is torn down; otherwise the singleton is
                    // kept.
                    if (faye != null) {
                        closeConnection();
                        call = null;
                        faye = null;
                        // Clearing the singleton makes the next getInstance build a fresh client,
                        // which reads the Faye URL again.
                        instance = null;
                    }
                }
            }
        }).start();
    }

    public void initSubscription() {
        if (UserPreferences.getInstance().getToken() != null) {
            // The server decides which channels to join, and a BACKGROUND-mode listener receives
            // its answer.
            SubscriptionRequest request = new SubscriptionRequest();

            new RequestLogic.Builder().setTaskId("initSubscription").setRequest(request)
                    .setListener(new KoalaTaskListener<SubscriptionResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                        @Override
                        protected void onResponse(SubscriptionResponse response) {
                            // Any code other than OK leaves the current connection as it is.
                            if (response.respCode == NetworkConstants.OK) {
                                initFaye(response.subscriptions);
                            }
                        }
                    }).build().execute();
        }
    }

    public boolean isConnected() {
        // True only once Faye reports the CONNECTED state, not merely because a socket call
        // exists.
        return faye != null && faye.getState() == Faye.CONNECTED;
    }

    public synchronized void subscribe(String subscription) {
        // Before initFaye has created a Faye instance, the call is ignored.
        if (faye != null) {
            faye.subscribe(subscription, callback);
        }
    }
}
