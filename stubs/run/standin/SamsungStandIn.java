/*
 * A stand-in Samsung TV for runs and tests, on loopback only. On its own 127.0.0.x address it binds
 * :8080 (the PIN pairing of the 2014-15 series: GET /ws/pairing?step=0 shows its PIN, POST step=1 and
 * step=2 check the proofs that the plain SecurePairingApi stand-in sends and issue a session id,
 * DELETE /ws/apps/CloudPINPage/run closes the PIN page), :8001 (POST /api/v2/applications/<id>
 * launches an app) and the remote-control WebSocket /api/v2/channels/samsung.remote.control on the
 * socket port of its series (8001 modern, 8000 PIN series, 55000 legacy), speaking the protocol of
 * tv.SocketConnection. A socket with a token it gave or a session id from pairing is accepted at
 * once; any other one waits on the allow prompt until allow() or deny(). It takes keys (Click,
 * Press, Release; a POWER click turns it off and closes the sockets), text into its keyboard ("" deletes
 * a character, SendInputEnd closes the keyboard), pointer moves and the app-list request, and pushes
 * keyboard open/close events. SSDP: register(responder) answers SamsungTvService's search target
 * with its model name. It prints each request as "Samsung stand-in <address>: <request>" and
 * records it in received().
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.airplay.SamsungTvService;
import app.bytes.ByteUtils;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes every request through onHttp by port, path and method, with one MockWebServer per bound
 * port; when the socket port equals REST_PORT, no third server is bound and the :8001 server
 * answers both app launches and the WebSocket upgrade. The PIN and uuid are fixed per instance.
 * Pairing keeps only one pair of nonces in fields, so step 2 is checked against the latest step 1,
 * and a second pairing started in between replaces the first. Sockets join the shared sessions set
 * when they open; allow, deny, push and a POWER click walk that set, and only accepted sessions
 * get pushed events or have their messages handled.
 */
public class SamsungStandIn {
    public static final int PAIRING_PORT = 8080;
    public static final int REST_PORT = 8001;
    public static final int MODERN_PORT = 8001;
    public static final int PIN_SERIES_PORT = 8000;
    public static final int LEGACY_PORT = 55000;
    public static final String CHANNEL = "/api/v2/channels/samsung.remote.control";

    /** App id, name. */
    private static final String[][] APPS = {
            {"111299001912", "YouTube"},
            {"3201907018807", "Netflix"},
            {"3201601007625", "Hulu"},
            {"3201710015037", "Samsung Galaxy Store"},
            {"amazon", "Prime Video"},
            {"org.tizen.browser", "Internet"},
    };

    private final String address;
    private final String friendlyName;
    private final String modelName;
    private final int socketPort;
    private final SecureRandom random = new SecureRandom();
    private final String uuid;
    private final String pin;
    private final Log log;
    private final Set<Session> sessions = new CopyOnWriteArraySet<>();
    private final Set<String> tokens = new CopyOnWriteArraySet<>();
    private final Set<String> sessionIds = new CopyOnWriteArraySet<>();
    private final List<MockWebServer> servers = new ArrayList<>();
    private final StringBuilder keyboardText = new StringBuilder();
    private volatile boolean poweredOn = true;
    private volatile String runningApp;
    /** The pairing in progress: client nonce, server nonce. */
    private volatile String clientNonce;
    private volatile String serverNonce;

    /**
     * @param address    its own loopback address, e.g. "127.0.0.13"
     * @param modelName  the model it reports, e.g. "UE55MU7000" (2017), "UE40J6200" (2015)
     * @param socketPort the remote-control socket port of that series (MODERN_PORT, PIN_SERIES_PORT, LEGACY_PORT)
     */
    public SamsungStandIn(String address, String friendlyName, String modelName, int socketPort) {
        this.address = address;
        this.log = new Log("Samsung", address);
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.socketPort = socketPort;
        this.uuid = "samsung-" + Long.toHexString(random.nextLong());
        this.pin = String.format("%04d", random.nextInt(10000));
    }

    /** Binds its ports; if one is taken, it releases the ones it bound before throwing. */
    public void start() throws IOException {
        try {
            serve(PAIRING_PORT);
            serve(REST_PORT);
            if (socketPort != REST_PORT) {
                serve(socketPort);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        log.print(modelName + " listening (pairing :" + PAIRING_PORT + ", apps :" + REST_PORT
                + ", remote ws :" + socketPort + CHANNEL + ")");
    }

    /** Answers SSDP for SamsungTvService's search target through the responder. */
    public void register(DiscoveryResponder responder) throws IOException {
        responder.addSsdp(SamsungTvService.discoveryFilter().getFilter("ssdp"), uuid, address, friendlyName, modelName);
    }

    public void stop() {
        for (Session session : sessions) {
            session.socket.close(1001, null);
        }
        for (MockWebServer server : servers) {
            try {
                server.shutdown();
            } catch (IOException ignored) {
            }
        }
    }

    /** The PIN it shows on step 0. */
    public String getPin() {
        return pin;
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    /** The id of the app last launched, or null. */
    public String getRunningApp() {
        return runningApp;
    }

    public String getKeyboardText() {
        synchronized (keyboardText) {
            return keyboardText.toString();
        }
    }

    /** The user allows the app on the prompt: the waiting sockets get a token. Returns how many. */
    public int allow() {
        int count = 0;
        for (Session session : sessions) {
            if (!session.accepted) {
                String token = String.valueOf(10000000 + random.nextInt(90000000));
                tokens.add(token);
                session.accept(token);
                count++;
            }
        }
        log.record("allowed " + count);
        return count;
    }

    /** The user denies the app on the prompt. Returns how many sockets were told. */
    public int deny() {
        int count = 0;
        for (Session session : sessions) {
            if (!session.accepted) {
                sessions.remove(session);
                session.send(event("ms.channel.unauthorized", null));
                count++;
            }
        }
        log.record("denied " + count);
        return count;
    }

    /** The on-screen keyboard opens (empty); pushes ms.remote.imeStart. */
    public void openKeyboard() {
        synchronized (keyboardText) {
            keyboardText.setLength(0);
        }
        push("ms.remote.imeStart", "");
    }

    /** The keyboard closes; pushes ms.remote.imeEnd with its text. */
    public void closeKeyboard() {
        push("ms.remote.imeEnd", getKeyboardText());
    }

    /** Every request received, as printed without the "Samsung stand-in <address>: " prefix. */
    public BlockingQueue<String> received() {
        return log.received();
    }

    /** Takes received requests until {@code request} arrives; false if it does not within the time. */
    public boolean await(String request, long millis) throws InterruptedException {
        return log.await(request, millis);
    }

    private void serve(int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(Http.dispatcher(request -> onHttp(port, request)));
        server.start(InetAddress.getByName(address), port);
        servers.add(server);
    }

    private void push(String event, String data) {
        int count = 0;
        for (Session session : sessions) {
            if (session.accepted) {
                session.send(event(event, data));
                count++;
            }
        }
        log.print("push " + event + " to " + count);
    }

    private static String event(String event, Object data) {
        try {
            JSONObject message = new JSONObject().put("event", event);
            return (data == null ? message : message.put("data", data)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private MockResponse onHttp(int port, RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String method = request.getMethod();
        String path = url == null ? "" : url.encodedPath();
        if (port == socketPort && "GET".equals(method) && CHANNEL.equals(path)
                && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            String name = new String(Base64.getDecoder().decode(url.queryParameter("name")), StandardCharsets.UTF_8);
            return new MockResponse().withWebSocketUpgrade(new Session(name, url.queryParameter("token"), url.queryParameter("session")));
        }
        if (port == PAIRING_PORT && "/ws/pairing".equals(path)) {
            return pairing(url.queryParameter("step"), method, request.getBody().readUtf8());
        }
        if (port == PAIRING_PORT && "DELETE".equals(method) && "/ws/apps/CloudPINPage/run".equals(path)) {
            log.record("close PIN page");
            return new MockResponse();
        }
        if (port == REST_PORT && "POST".equals(method) && path.startsWith("/api/v2/applications/")) {
            String id = path.substring("/api/v2/applications/".length());
            for (String[] app : APPS) {
                if (app[0].equals(id)) {
                    runningApp = id;
                    log.record("launch " + id);
                    return new MockResponse().setBody("true");
                }
            }
            log.record("launch unknown " + id);
            return new MockResponse().setResponseCode(404);
        }
        log.record("unknown " + method + " :" + port + " " + path);
        return new MockResponse().setResponseCode(404);
    }

    /** Steps 0-2 of the PIN pairing; the replies are nested, escaped JSON. */
    private MockResponse pairing(String step, String method, String body) {
        if ("0".equals(step) && "GET".equals(method)) {
            log.record("pairing step 0: shows PIN " + pin);
            return new MockResponse();
        }
        if ("1".equals(step) && "POST".equals(method)) {
            String[] hello = field(body, "GeneratorClientHello").split(":");
            if (hello.length != 2 || !hello[1].equals(hash(pin, hello[0]))) {
                log.record("pairing step 1: wrong PIN");
                return new MockResponse().setResponseCode(401);
            }
            clientNonce = hello[0];
            serverNonce = String.format("%016x", random.nextLong());
            log.record("pairing step 1");
            return new MockResponse().setBody("{\"auth_data\":\"{\\\"auth_type\\\":\\\"SPC\\\",\\\"GeneratorServerHello\\\":\\\""
                    + serverNonce + ":" + hash(pin, serverNonce, clientNonce) + "\\\"}\"}");
        }
        if ("2".equals(step) && "POST".equals(method)) {
            if (clientNonce == null || !field(body, "ServerAckMsg").equals(hash(pin, clientNonce, serverNonce, "ack"))) {
                log.record("pairing step 2: wrong proof");
                return new MockResponse().setResponseCode(401);
            }
            String sessionId = String.valueOf(1 + random.nextInt(999));
            sessionIds.add(sessionId);
            log.record("pairing step 2: session " + sessionId);
            return new MockResponse().setBody("{\"auth_data\":\"{\\\"auth_type\\\":\\\"SPC\\\",\\\"ClientAckMsg\\\":\\\""
                    + hash(pin, serverNonce, clientNonce, "ack") + "\\\",\\\"session_id\\\":\\\"" + sessionId + "\\\"}\"}");
        }
        log.record("pairing bad request " + method + " step " + step);
        return new MockResponse().setResponseCode(400);
    }

    private static String hash(String... parts) {
        try {
            return ByteUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(String.join(":", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(String text, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** One remote-control socket. */
    private class Session extends WebSocketListener {
        private final String name;
        private final String token;
        private final String sessionId;
        private WebSocket socket;
        private volatile boolean accepted;

        Session(String name, String token, String sessionId) {
            this.name = name;
            this.token = token;
            this.sessionId = sessionId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            if (token != null && tokens.contains(token)) {
                sessions.add(this);
                log.record("connect " + name + " with token");
                accept(token);
            } else if (sessionId != null) {
                if (sessionIds.contains(sessionId)) {
                    sessions.add(this);
                    log.record("connect " + name + " with session " + sessionId);
                    accept(null);
                } else {
                    log.record("connect " + name + " with unknown session " + sessionId);
                    send(event("ms.channel.unauthorized", null));
                }
            } else {
                sessions.add(this);
                log.record("prompt " + name);
            }
        }

        void accept(String token) {
            accepted = true;
            try {
                send(event("ms.channel.connect", new JSONObject().put("id", Integer.toHexString(hashCode()))
                        .put("token", token == null ? "" : token)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        void send(String text) {
            socket.send(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (!accepted) {
                log.record("ignored before allow: " + text);
                return;
            }
            try {
                JSONObject message = new JSONObject(text);
                JSONObject params = message.getJSONObject("params");
                if ("ms.channel.emit".equals(message.getString("method"))
                        && "ed.installedApp.get".equals(params.getString("event"))) {
                    log.record("apps");
                    JSONArray list = new JSONArray();
                    for (String[] app : APPS) {
                        list.put(new JSONObject().put("appId", app[0]).put("name", app[1]).put("app_type", 2));
                    }
                    send(event("ed.installedApp.get", new JSONObject().put("data", list)));
                    return;
                }
                switch (params.getString("TypeOfRemote")) {
                    case "SendRemoteKey":
                        key(params.getString("Cmd"), params.getString("DataOfCmd"));
                        break;
                    case "SendInputString":
                        String typed = new String(Base64.getDecoder().decode(params.getString("Cmd")), StandardCharsets.UTF_8);
                        synchronized (keyboardText) {
                            if (typed.isEmpty() && keyboardText.length() > 0) {
                                keyboardText.setLength(keyboardText.length() - 1);
                            }
                            keyboardText.append(typed);
                        }
                        log.record(typed.isEmpty() ? "delete" : "text " + typed);
                        break;
                    case "SendInputEnd":
                        log.record("enter");
                        closeKeyboard();
                        break;
                    case "ProcessMouseDevice":
                        JSONObject position = params.getJSONObject("Position");
                        log.record("mouse " + params.getString("Cmd") + " " + position.getInt("x") + "," + position.getInt("y"));
                        break;
                    default:
                        log.record("unknown " + text);
                }
            } catch (JSONException e) {
                log.record("unreadable " + text);
            }
        }

        private void key(String action, String key) {
            log.record(action + " " + key);
            if ("Click".equals(action) && ("KEY_POWER".equals(key) || "KEY_POWEROFF".equals(key))) {
                poweredOn = false;
                log.record("power off");
                for (Session session : sessions) {
                    sessions.remove(session);
                    session.socket.close(1000, "power off");
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sessions.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sessions.remove(this);
        }
    }
}
