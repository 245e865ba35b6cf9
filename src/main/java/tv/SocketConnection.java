/*
 * Holds one TV remote-control WebSocket at a time and turns its JSON events into
 * ConnectionListener calls. connect() opens a socket with the stored token appended, if there is
 * one. The OkHttp callbacks pass through current(), so only the socket held in the socket field
 * reaches the listener. A "ms.channel.connect" event stores any new token in the shared map and
 * marks the connection up, and onClosing and onFailure clear it again. Commands only builds JSON
 * text, which send() writes to whatever socket is current, so a command sent before connect() or
 * after disconnect() goes nowhere.
 */
package tv;

import android.graphics.Point;
import android.util.Base64;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The TV's remote-control channel: a WebSocket to
 * ws://&lt;ip&gt;:&lt;port&gt;/api/v2/channels/samsung.remote.control?name=&lt;Base64 app name&gt;
 * (plus the token the TV gave on an earlier allow, or the PIN pairing's session id).
 * <p>
 * TV to app: "ms.channel.connect" (accepted; its data may carry a token), "ms.channel.unauthorized"
 * (denied on the prompt), "ms.channel.timeOut" (prompt unanswered), "ms.remote.imeStart" /
 * "ms.remote.imeEnd" (keyboard shown / hidden; data is its text), "ms.remote.touchEnable" /
 * "ms.remote.touchDisable", "ed.installedApp.get" (data.data: [{appId, name}]).
 * App to TV: "ms.remote.control" commands built by {@link #commands()} and the app-list request.
 */
public class SocketConnection {
    private final OkHttpClient client;
    private final String url;
    /**
     * The factory passes the same map to every connection it makes. The map is read at each
     * connect() and written when the TV hands out a token, and tokenKey picks this TV's entry.
     */
    private final Map<String, String> tokens;
    private final String tokenKey;
    private final Commands commands = new Commands();
    private volatile ConnectionListener listener;
    private volatile WebSocket socket;
    /**
     * Set true only by the "ms.channel.connect" event, and set false by disconnect() or by a close
     * or failure. It is volatile because OkHttp's threads write it while callers read it.
     */
    private volatile boolean connected;
    /**
     * Follows the last "ms.remote.touchEnable" or "ms.remote.touchDisable" event. It is false
     * until one of them arrives, and a close does not reset it.
     */
    private volatile boolean touchEnabled;

    /**
     * @param tokens where the TV's tokens are kept between connections, under {@code tokenKey}
     */
    SocketConnection(OkHttpClient client, String url, Map<String, String> tokens, String tokenKey) {
        this.client = client;
        this.url = url;
        this.tokens = tokens;
        this.tokenKey = tokenKey;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public synchronized void connect() {
        // The token is read once and captured by the listener, so onOpen judges pairing by the
        // token this request actually used, not by one stored later.
        final String token = tokens.get(tokenKey);
        // The token is appended as "&token=" after the name query parameter, so the url must
        // already contain a "?".
        final Request request = new Request.Builder().url(token == null ? url : url + "&token=" + token).build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                ConnectionListener listener = current(webSocket);
                // Without a token or session the TV asks its user to allow this app.
                if (listener != null && token == null && !url.contains("&session=")) {
                    listener.onPairingRequired();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                ConnectionListener listener = current(webSocket);
                if (listener != null) {
                    try {
                        onEvent(listener, new JSONObject(text));
                    } catch (JSONException e) {
                        listener.onError(e);
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the TV's close with a normal close (code 1000) so the closing handshake
                // completes, then reports the end without waiting for onClosed.
                webSocket.close(1000, null);
                closed(webSocket, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A failure such as a refused connection reports onError and then onClose, both
                // only if this socket is still current.
                closed(webSocket, t);
            }
        });
    }

    public void disconnect() {
        // The socket is cleared before close() so that the onClosing or onFailure that follows
        // finds current() null. A disconnect() the caller asked for therefore produces no onClose
        // or onError.
        connected = false;
        WebSocket webSocket = socket;
        socket = null;
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * Does nothing while no socket is set, which is the case before connect(), after disconnect()
     * and after a close. Commands' results are Strings, so toString() sends their JSON text
     * unchanged.
     */
    public void send(Object command) {
        WebSocket webSocket = socket;
        if (webSocket != null) {
            webSocket.send(command.toString());
        }
    }

    public Commands commands() {
        return commands;
    }

    /**
     * The listener if this socket is still the current one (a disconnected socket reports nothing).
     * Locked with connect(): a new socket's first events wait until connect() has stored it.
     */
    private synchronized ConnectionListener current(WebSocket webSocket) {
        return webSocket == socket ? listener : null;
    }

    private void closed(WebSocket webSocket, Throwable failure) {
        // The listener is taken before socket is cleared below, because current() compares against
        // that field; after the clear it would always return null.
        ConnectionListener listener = current(webSocket);
        connected = false;
        socket = null;
        if (listener != null) {
            if (failure != null) {
                // OkHttp can report a Throwable that is not an Exception, such as an Error. It is
                // wrapped in an IOException so that onError still gets an Exception.
                listener.onError(failure instanceof Exception ? (Exception) failure : new IOException(failure));
            }
            // onClose comes after onError on a failure, and comes alone for a close the TV
            // started.
            listener.onClose();
        }
    }

    private void onEvent(ConnectionListener listener, JSONObject message) throws JSONException {
        // optString gives "" for a message with no "event", which falls through to default and is
        // ignored.
        switch (message.optString("event")) {
            case "ms.channel.connect":
                JSONObject data = message.optJSONObject("data");
                // A missing data object or token both yield "". An accept without a token
                // therefore keeps the token already stored rather than erasing it.
                String token = data == null ? "" : data.optString("token");
                if (!token.isEmpty()) {
                    tokens.put(tokenKey, token);
                }
                // connected is set before the listener runs, so isConnected() is already true
                // inside onConnectSucceeded.
                connected = true;
                listener.onConnectSucceeded();
                break;
            case "ms.channel.unauthorized":
                listener.onConnectDenied();
                break;
            case "ms.channel.timeOut":
                listener.onConnectTimeout();
                break;
            case "ms.remote.touchEnable":
            case "ms.remote.touchDisable":
                // Both cases share this line: "ms.remote.touchEnable" ends with "Enable" and sets
                // true, while "ms.remote.touchDisable" does not and sets false.
                touchEnabled = message.getString("event").endsWith("Enable");
                break;
            case "ms.remote.imeStart":
                // optString turns a missing "data" into "", so the keyboard is reported open with
                // empty content.
                listener.onOpenKeyboard(keyboard(true, message.optString("data")));
                break;
            case "ms.remote.imeEnd":
                listener.onCloseKeyboard(keyboard(false, message.optString("data")));
                break;
            case "ed.installedApp.get":
                // getJSONObject and getJSONArray throw on a missing or mistyped field. onMessage
                // catches that JSONException and passes it to onError, and no partial list is
                // delivered.
                JSONArray list = message.getJSONObject("data").getJSONArray("data");
                List<AppInfo> apps = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    // Every entry needs both "appId" and "name"; one bad entry fails the whole
                    // list the same way.
                    apps.add(new AppInfo(list.getJSONObject(i).getString("appId"), list.getJSONObject(i).getString("name")));
                }
                listener.onAppsReceived(apps);
                break;
            default:
                break;
        }
    }

    private static TextInputStatusInfo keyboard(boolean open, String text) {
        // Open maps to focused and VISIBLE, closed maps to unfocused and HIDDEN, and the text from
        // the event is kept either way.
        TextInputStatusInfo info = new TextInputStatusInfo();
        info.setFocused(open);
        info.setStatus(open ? TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE : TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN);
        info.setContent(text);
        return info;
    }

    /** Builds the JSON text of each command; send it with {@link #send(Object)}. */
    public static class Commands {
        /** A key pressed and let go. */
        public Object keyCode(String key) {
            // For example, keyCode("KEY_X") yields
            // {"method":"ms.remote.control","params":{"TypeOfRemote":"SendRemoteKey","Cmd":"Click","DataOfCmd":"KEY_X","Option":"false"}}.
            // Option is sent as the string "false", and the order of keys in the text is not
            // fixed.
            return key("Click", key);
        }

        /** A key held down (until {@link #releaseKey}). */
        public Object moveKey(String key) {
            return key("Press", key);
        }

        public Object releaseKey(String key) {
            return key("Release", key);
        }

        /** Text typed into the TV's keyboard; "" deletes one character. */
        public Object text(String text) {
            // NO_WRAP keeps the Base64 text on one line inside the JSON value.
            // "DataOfCmd":"base64" marks Cmd as Base64.
            return remote("SendInputString", "Cmd", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                    "DataOfCmd", "base64");
        }

        public Object enter() {
            return remote("SendInputEnd");
        }

        /** The pointer moves by {@code to} minus {@code from}. */
        public Object move(Point to, Point from) {
            // Only the difference is sent. For example, to (10, 20) and from (4, 5) give Position
            // {"x":6,"y":15,"Time":"<now in ms>"}.
            return remote("ProcessMouseDevice", "Cmd", "Move", "Position", position(to.x - from.x, to.y - from.y));
        }

        /** The pointer's button is let go at {@code at}. */
        public Object release(Point at) {
            // Unlike move(), this sends the absolute point, not a difference.
            return remote("ProcessMouseDevice", "Cmd", "Release", "Position", position(at.x, at.y));
        }

        public Object appList() {
            try {
                // Emits to "host" through "ms.channel.emit" instead of "ms.remote.control". The
                // reply arrives as the "ed.installedApp.get" event that onEvent turns into
                // onAppsReceived.
                return new JSONObject().put("method", "ms.channel.emit")
                        .put("params", new JSONObject().put("event", "ed.installedApp.get").put("to", "host")).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String key(String action, String key) {
            return remote("SendRemoteKey", "Cmd", action, "DataOfCmd", key, "Option", "false");
        }

        private static JSONObject position(int x, int y) {
            try {
                // Time is the current wall-clock time in milliseconds, sent as a string rather
                // than a number.
                return new JSONObject().put("x", x).put("y", y).put("Time", String.valueOf(System.currentTimeMillis()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String remote(String type, Object... params) {
            try {
                JSONObject object = new JSONObject().put("TypeOfRemote", type);
                // params are read as name/value pairs: params[0] is a name, params[1] its value,
                // and so on. Every caller here passes an even count.
                for (int i = 0; i < params.length; i += 2) {
                    object.put((String) params[i], params[i + 1]);
                }
                // The pairs go into the inner "params" object beside "TypeOfRemote". The whole
                // object is wrapped as a "ms.remote.control" call and returned as text.
                return new JSONObject().put("method", "ms.remote.control").put("params", object).toString();
            } catch (JSONException e) {
                // JSONException is checked, so it is rethrown unchecked and the builder methods
                // need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
