// Stand-in for OkFaye (org.mariotaku.okfaye, not served): a Bayeux (Faye) client over okhttp-ws 3.4.2.
package org.mariotaku.okfaye;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bayeux client on one WebSocket. The socket opens on the first subscribe; once it is open the
 * client handshakes, then sends every subscription made so far and a /meta/connect, which the
 * server holds and answers; each answer is followed by the next connect (after advice.interval
 * ms), or by a new handshake when the advice says so. A push is handed, as the JSON text of its
 * "data", to the callback subscribed to its exact channel. Every message sent is a JSON array of
 * one message and carries the extension as "ext". The client never publishes.
 */
public class Faye {
    public static final int UNCONNECTED = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int DISCONNECTED = 4;

    private final WebSocketCall call;
    private final Map<String, Callback<String>> subscriptions = new LinkedHashMap<>();
    private WebSocket socket;
    private int state = UNCONNECTED;
    private String clientId;
    private int nextId;
    private Extension extension;
    private ErrorListener errorListener;
    private Timer timer;

    /**
     * The call must not have been enqueued yet; the client is the one it was created with.
     */
    public static Faye create(OkHttpClient client, WebSocketCall call) {
        return new Faye(call);
    }

    private Faye(WebSocketCall call) {
        this.call = call;
    }

    public synchronized void setExtension(Extension extension) {
        this.extension = extension;
    }

    public synchronized void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * One of UNCONNECTED, CONNECTING, CONNECTED (handshake done) and DISCONNECTED (closed for good).
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Pushes on exactly this channel go to the callback. Before the handshake the subscription is
     * kept and sent right after it; the first one opens the socket.
     */
    public synchronized void subscribe(String channel, Callback<String> callback) {
        subscriptions.put(channel, callback);
        if (state == UNCONNECTED) {
            state = CONNECTING;
            call.enqueue(new SocketListener());
        } else if (state == CONNECTED) {
            sendSubscribe(channel);
        }
    }

    /**
     * Says goodbye to the server and closes the socket; the client cannot connect again.
     */
    public synchronized void disconnect() {
        if (state == CONNECTED) {
            send(message("/meta/disconnect"));
        }
        state = DISCONNECTED;
        clientId = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        closeSocket();
    }

    private JSONObject message(String channel) {
        JSONObject message = new JSONObject();
        try {
            message.put("channel", channel);
            message.put("id", String.valueOf(++nextId));
            if (clientId != null) {
                message.put("clientId", clientId);
            }
        } catch (JSONException ignored) {
            // keys and values are never null here
        }
        return message;
    }

    private void handshake() {
        JSONObject message = message("/meta/handshake");
        try {
            message.put("version", "1.0");
            message.put("minimumVersion", "1.0");
            message.put("supportedConnectionTypes", new JSONArray().put("websocket"));
        } catch (JSONException ignored) {
        }
        send(message);
    }

    private void sendSubscribe(String channel) {
        JSONObject message = message("/meta/subscribe");
        try {
            message.put("subscription", channel);
        } catch (JSONException ignored) {
        }
        send(message);
    }

    private void sendConnect() {
        JSONObject message = message("/meta/connect");
        try {
            message.put("connectionType", "websocket");
        } catch (JSONException ignored) {
        }
        send(message);
    }

    private void send(JSONObject message) {
        if (socket == null) {
            return;
        }
        try {
            if (extension != null) {
                message.put("ext", new JSONObject(LoganSquare.serialize(extension)));
            }
            String text = new JSONArray().put(message).toString();
            socket.sendMessage(RequestBody.create(WebSocket.TEXT, text));
        } catch (IOException e) {
            reportError(e, 0, e.getMessage());
        } catch (JSONException | IllegalStateException e) {
            reportError(new IOException(e), 0, e.getMessage());
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close(1000, "disconnect");
            } catch (IOException | IllegalStateException ignored) {
                // already closed
            }
            socket = null;
        }
    }

    private void reportError(IOException e, int code, String message) {
        if (errorListener != null) {
            errorListener.error(e, code, message);
        }
    }

    /**
     * Runs the next connect or handshake after the advised interval.
     */
    private void later(long interval, final boolean rehandshake) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (Faye.this) {
                    if (state == DISCONNECTED) {
                        return;
                    }
                    if (rehandshake) {
                        handshake();
                    } else {
                        sendConnect();
                    }
                }
            }
        };
        if (interval <= 0) {
            task.run();
        } else {
            if (timer == null) {
                timer = new Timer("Faye", true);
            }
            timer.schedule(task, interval);
        }
    }

    /**
     * Handles one message from the server; a push for a subscribed channel is added to deliveries.
     */
    private void handle(JSONObject message, List<Object[]> deliveries) {
        String channel = message.optString("channel");
        boolean successful = message.optBoolean("successful");
        JSONObject advice = message.optJSONObject("advice");
        String reconnect = advice != null ? advice.optString("reconnect", "retry") : "retry";
        long interval = advice != null ? advice.optLong("interval", 0) : 0;
        switch (channel) {
            case "/meta/handshake":
                if (successful) {
                    clientId = message.optString("clientId");
                    state = CONNECTED;
                    for (String subscription : subscriptions.keySet()) {
                        sendSubscribe(subscription);
                    }
                    sendConnect();
                } else {
                    reportError(null, 0, message.optString("error"));
                    state = DISCONNECTED;
                    closeSocket();
                }
                break;
            case "/meta/connect":
                if (state != CONNECTED) {
                    break;
                }
                if ("none".equals(reconnect)) {
                    state = DISCONNECTED;
                    closeSocket();
                } else if ("handshake".equals(reconnect)) {
                    // the server forgot this client: start over, the subscriptions are sent again
                    clientId = null;
                    later(interval, true);
                } else {
                    later(interval, false);
                }
                break;
            case "/meta/subscribe":
                if (!successful) {
                    subscriptions.remove(message.optString("subscription"));
                    reportError(null, 0, message.optString("error"));
                }
                break;
            case "/meta/unsubscribe":
            case "/meta/disconnect":
                break;
            default:
                Object data = message.opt("data");
                Callback<String> callback = subscriptions.get(channel);
                if (data != null && callback != null) {
                    deliveries.add(new Object[]{callback, data instanceof String ? data : data.toString()});
                }
                break;
        }
    }

    private class SocketListener implements WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (Faye.this) {
                socket = webSocket;
                if (state == DISCONNECTED) {
                    closeSocket();
                    return;
                }
                handshake();
            }
        }

        @Override
        public void onFailure(IOException e, Response response) {
            synchronized (Faye.this) {
                // a failure after disconnect() is only the socket being torn down
                if (state != DISCONNECTED) {
                    reportError(e, response != null ? response.code() : 0, e != null ? e.getMessage() : null);
                }
                state = DISCONNECTED;
                socket = null;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onMessage(ResponseBody body) throws IOException {
            String text = body.string();
            List<Object[]> deliveries = new ArrayList<>();
            synchronized (Faye.this) {
                try {
                    if (text.trim().startsWith("[")) {
                        JSONArray messages = new JSONArray(text);
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.optJSONObject(i);
                            if (message != null) {
                                handle(message, deliveries);
                            }
                        }
                    } else {
                        handle(new JSONObject(text), deliveries);
                    }
                } catch (JSONException e) {
                    reportError(new IOException(e), 0, text);
                }
            }
            // callbacks run outside the lock: they may subscribe or block on their own locks
            for (Object[] delivery : deliveries) {
                ((Callback<String>) delivery[0]).callback((String) delivery[1]);
            }
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            synchronized (Faye.this) {
                state = DISCONNECTED;
                socket = null;
            }
        }
    }

    /**
     * Receives the pushes of one channel, as the JSON text of their "data".
     */
    public interface Callback<T> {
        void callback(T t);
    }

    /**
     * Told of socket failures and of handshakes and subscriptions the server refused (e null).
     */
    public interface ErrorListener {
        void error(IOException e, int code, String message);
    }
}
