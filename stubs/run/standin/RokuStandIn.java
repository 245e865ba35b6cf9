/*
 * A stand-in Roku TV for runs and tests, on loopback only. It binds port 8060 on its own 127.0.0.x
 * address and serves there: the ECP-2 session socket ws://<address>:8060/ecp-session that
 * app.airplay.RokuService opens (authenticate challenge checked against the app's own
 * app.remote.PairingChallenge answer, device info, apps, icons, launch, active app, TV channels, event
 * subscription, key presses). It prints each request it receives as
 * "Roku stand-in <address>: <request>" and records the request in received().
 */
package standin;

import app.remote.PairingChallenge;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RokuStandIn {
    public static final int PORT = 8060;
    /** The SSDP search target (ST) a Roku answers. */
    public static final String SEARCH_TARGET = "roku:ecp";

    /** Channel id, name, type: the ids RokuService launches by name, and the TV tuner. */
    private static final String[][] APPS = {
            {"11", "Channel Store", "appl"},
            {"12", "Netflix", "appl"},
            {"13", "Prime Video", "appl"},
            {"837", "YouTube", "appl"},
            {"2285", "Hulu", "appl"},
            {"tvinput.dtv", "Live TV", "tvin"},
    };

    /** Number, name. */
    private static final String[][] CHANNELS = {
            {"2.1", "WABC-HD"},
            {"4.1", "WNBC-HD"},
            {"7.1", "News 7"},
    };

    private final String address;
    private final String friendlyName;
    private final String modelName;
    private final String serialNumber;
    private final SecureRandom random = new SecureRandom();
    private final Log log;
    private final Set<Session> sessions = new CopyOnWriteArraySet<>();
    private final MockWebServer server = new MockWebServer();
    private final StringBuilder keyboardText = new StringBuilder();
    private volatile String powerMode = "PowerOn";
    /** Id, name, type of the app in front; null on the home screen. */
    private volatile String[] activeApp = null;
    private volatile boolean keyboardOpen;
    private final AtomicReference<String> failNextWith = new AtomicReference<>();

    /**
     * @param address      its own loopback address, e.g. "127.0.0.12"
     * @param friendlyName the name it reports (device info and description)
     * @param modelName    the model it reports
     */
    public RokuStandIn(String address, String friendlyName, String modelName) {
        this.address = address;
        this.log = new Log("Roku", address);
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.serialNumber = String.format("%012X", random.nextLong() & 0xFFFFFFFFFFFFL);
    }

    public void start() throws IOException {
        server.setDispatcher(Http.dispatcher(this::onHttp));
        server.start(InetAddress.getByName(address), PORT);
        log.print("listening (ECP-2 ws :" + PORT + "/ecp-session)");
    }

    public void stop() {
        for (Session session : sessions) {
            session.socket.close(1001, null);
        }
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** The next request of any session is answered with this (non-200) status. */
    public void failNextWith(String status) {
        failNextWith.set(status);
    }

    /** The on-screen keyboard opens (empty); sends textedit-opened. Returns the sessions notified. */
    public int openKeyboard() {
        synchronized (keyboardText) {
            keyboardOpen = true;
            keyboardText.setLength(0);
        }
        return push("textedit-opened", null);
    }

    /** The keyboard closes; sends textedit-closed. Returns the sessions notified. */
    public int closeKeyboard() {
        keyboardOpen = false;
        return push("textedit-closed", null);
    }

    /** Every request received, as printed without the "Roku stand-in <address>: " prefix. */
    public BlockingQueue<String> received() {
        return log.received();
    }

    /** Takes received requests until {@code request} arrives; false if it does not within the time. */
    public boolean await(String request, long millis) throws InterruptedException {
        return log.await(request, millis);
    }

    /** Sends a notify to every authenticated session that asked for this event. */
    private int push(String event, String text) {
        int count = 0;
        for (Session session : sessions) {
            if (session.authenticated && session.events.contains("+" + event)) {
                try {
                    JSONObject notify = new JSONObject().put("notify", event);
                    if (text != null) {
                        notify.put("param-text", text);
                    }
                    session.socket.send(notify.toString());
                    count++;
                } catch (JSONException ignored) {
                }
            }
        }
        log.print("notify " + event + (text != null ? " " + text : "") + " to " + count);
        return count;
    }

    private MockResponse onHttp(RecordedRequest request) {
        String path = request.getPath();
        if ("GET".equals(request.getMethod()) && "/ecp-session".equals(path)
                && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            if (!"ecp-2".equals(request.getHeader("Sec-WebSocket-Protocol"))) {
                log.record("rejected session: no Sec-WebSocket-Protocol ecp-2");
                return new MockResponse().setResponseCode(400);
            }
            log.record("session open");
            return new MockResponse().setHeader("Sec-WebSocket-Protocol", "ecp-2")
                    .withWebSocketUpgrade(new Session());
        }
        // Unlike a Roku, which also answers plain ECP HTTP requests on this port (such as GET
        // /query/device-info or POST /keypress/Home), this stub serves only the ecp-session
        // WebSocket upgrade and answers every other method and path with 404.
        log.record("unknown " + request.getMethod() + " " + path);
        return new MockResponse().setResponseCode(404);
    }

    private String udn() {
        return "29600009-5406-1005-8080-" + serialNumber.substring(0, 12).toLowerCase();
    }

    private String deviceInfo() {
        // This device-info has only eight fields, far fewer than a Roku reports, so a client that
        // reads any other field finds it missing here.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n"
                + "<udn>" + udn() + "</udn>\n"
                + "<serial-number>" + serialNumber + "</serial-number>\n"
                + "<vendor-name>Roku</vendor-name>\n"
                + "<model-name>" + xml(modelName) + "</model-name>\n"
                + "<friendly-device-name>" + xml(friendlyName) + "</friendly-device-name>\n"
                + "<is-tv>true</is-tv>\n"
                + "<power-mode>" + powerMode + "</power-mode>\n"
                + "</device-info>\n";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String[] app(String id) {
        for (String[] app : APPS) {
            if (app[0].equals(id)) {
                return app;
            }
        }
        return null;
    }

    /** A small solid-colour PNG, its colour taken from the channel id. */
    private static byte[] icon(String id) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xFF) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /** One ECP-2 session: pushes the challenge on open, then answers requests. */
    private class Session extends WebSocketListener {
        private WebSocket socket;
        private String expected;
        private volatile boolean authenticated;
        private volatile String events = "";

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sessions.add(this);
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String challenge = Base64.getEncoder().encodeToString(bytes);
            try {
                JSONObject notify = new JSONObject().put("notify", "authenticate").put("param-challenge", challenge);
                expected = new PairingChallenge().computeResponse(notify);
                webSocket.send(notify.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject request;
            try {
                request = new JSONObject(text);
                String name = request.optString("request");
                String status = failNextWith.getAndSet(null);
                if (status != null) {
                    log.record(name + " answered " + status);
                }
                JSONObject reply = status != null ? status(status) : answer(name, request);
                webSocket.send(reply.put("response", name).put("response-id", request.optString("request-id")).toString());
            } catch (JSONException e) {
                log.record("unreadable frame " + text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sessions.remove(this);
            log.record("session closed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (sessions.remove(this)) {
                log.record("session closed");
            }
        }

        private JSONObject answer(String name, JSONObject request) throws JSONException {
            if ("authenticate".equals(name)) {
                authenticated = expected.equals(request.optString("param-response"));
                log.record("authenticate " + (authenticated ? "ok" : "wrong response"));
                return status(authenticated ? "200" : "401");
            }
            if (!authenticated) {
                log.record("rejected " + name + ": not authenticated");
                return status("401");
            }
            switch (name) {
                case "query-device-info":
                    log.record(name);
                    return data(deviceInfo());
                case "query-apps": {
                    log.record(name);
                    StringBuilder apps = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
                    for (String[] app : APPS) {
                        apps.append("<app id=\"").append(app[0]).append("\" type=\"").append(app[2])
                                .append("\" version=\"1.0.0\">").append(app[1]).append("</app>\n");
                    }
                    return data(apps.append("</apps>\n").toString());
                }
                case "query-icon": {
                    String id = request.optString("param-channel-id");
                    log.record(name + " " + id);
                    return app(id) == null ? status("404")
                            : status("200").put("content-type", "image/png")
                            .put("content-data", Base64.getEncoder().encodeToString(icon(id)));
                }
                case "launch": {
                    String id = request.optString("param-channel-id");
                    String params = request.optString("param-params", null);
                    String ch = params != null ? new JSONObject(params).optString("ch", null) : null;
                    log.record(name + " " + id + (ch != null ? " ch " + ch : ""));
                    String[] app = app(id);
                    if (app != null) {
                        activeApp = app;
                    }
                    return status(app == null ? "404" : "200");
                }
                case "query-active-app": {
                    log.record(name);
                    String[] app = activeApp;
                    String current = app == null ? "<app>Roku</app>"
                            : "<app id=\"" + app[0] + "\" type=\"" + app[2] + "\">" + app[1] + "</app>";
                    return data("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<active-app>\n" + current + "\n</active-app>\n");
                }
                case "query-tv-channels-ex": {
                    log.record(name);
                    StringBuilder channels = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<tv-channels>\n");
                    for (String[] entry : CHANNELS) {
                        channels.append("<channel><number>").append(entry[0]).append("</number><name>")
                                .append(entry[1]).append("</name><type>air-digital</type></channel>\n");
                    }
                    return data(channels.append("</tv-channels>\n").toString());
                }
                case "request-events":
                    events = request.optString("param-events");
                    log.record(name + " " + events);
                    return status("200");
                case "key-press": {
                    String key = request.optString("param-key");
                    log.record("key " + key);
                    press(key);
                    return status("200");
                }
                default:
                    log.record("unknown " + name);
                    return status("400");
            }
        }
    }

    /** What a key does to the TV's state the stand-in reports. */
    private void press(String key) {
        // Only power, Home, Input and, while the keyboard is open, Lit_ and Backspace keys change
        // what this stub reports. Navigation, playback and volume keys are logged and answered 200
        // but change nothing, unlike a Roku, where they act on the screen and can change the
        // active app.
        if ("PowerOff".equals(key) || "PowerOn".equals(key)) {
            powerMode = "PowerOn".equals(key) ? "PowerOn" : "DisplayOff";
        } else if ("Home".equals(key)) {
            activeApp = null;
        } else if (key.startsWith("Input")) {
            String input = key.substring("Input".length());
            activeApp = "Tuner".equals(input) ? app("tvinput.dtv") : new String[]{"tvinput." + input.toLowerCase(), input, "tvin"};
        } else if (keyboardOpen && (key.startsWith("Lit_") || "Backspace".equals(key))) {
            String text;
            synchronized (keyboardText) {
                if ("Backspace".equals(key)) {
                    keyboardText.setLength(Math.max(0, keyboardText.length() - 1));
                } else {
                    keyboardText.append(key.substring("Lit_".length()));
                }
                text = keyboardText.toString();
            }
            push("textedit-changed", text);
        }
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject data(String xml) throws JSONException {
        return status("200").put("content-type", "text/xml; charset=\"utf-8\"")
                .put("content-data", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
