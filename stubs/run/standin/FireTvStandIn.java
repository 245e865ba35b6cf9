/*
 * A stand-in Fire TV for runs and tests, on loopback only. It binds its own 127.0.0.x address:
 * :8009 plain HTTP (the wake call), :port HTTPS with a self-signed certificate (the REST API that
 * app.airplay.FireTvService calls; the port goes into the discovery record) and :9090 WSS (the voice
 * socket). It answers as FireTvService expects (PIN display/verify issuing a client token, token
 * check, keys, media, text, keyboard, apps, launch, voice), prints each command it receives as
 * "FireTV stand-in <address>: <command>" and records the command in received().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Protocol;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

public class FireTvStandIn {
    public static final int WAKE_PORT = 8009;
    public static final int VOICE_PORT = 9090;

    private static final String[][] APPS = {
            {"com.netflix.ninja", "Netflix"},
            {"com.hulu.plus", "Hulu"},
            {"com.amazon.firetv.youtube", "YouTube"},
            {"com.amazon.cloud9", "Silk Browser"},
            {"com.amazon.venezia", "Appstore"},
    };

    private final String address;
    private final int requestedPort;
    private final String apiKey;
    private final SecureRandom random = new SecureRandom();
    private final Log log;
    private final AtomicBoolean forbidNext = new AtomicBoolean();
    private final AtomicLong voiceBytes = new AtomicLong();
    private final StringBuilder keyboardText = new StringBuilder();
    private final MockWebServer wake = new MockWebServer();
    private final MockWebServer rest = new MockWebServer();
    private final MockWebServer voice = new MockWebServer();
    private volatile String pin;
    private volatile String clientToken;
    private volatile boolean keyboardOpen;

    /**
     * @param address its own loopback address, e.g. "127.0.0.11"
     * @param port    the HTTPS REST port (0 = any free one; see getPort())
     * @param apiKey  the X-Api-Key the app sends (FireTVServiceConfig's API key)
     */
    public FireTvStandIn(String address, int port, String apiKey) {
        this.address = address;
        this.log = new Log("FireTV", address);
        this.requestedPort = port;
        this.apiKey = apiKey;
    }

    public void start() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName(address).addSubjectAlternativeName(address).build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        InetAddress host = InetAddress.getByName(address);
        wake.setDispatcher(Http.dispatcher(this::onWake));
        rest.setDispatcher(Http.dispatcher(this::onRest));
        voice.setDispatcher(Http.dispatcher(this::onVoiceUpgrade));
        for (MockWebServer server : new MockWebServer[]{rest, voice}) {
            server.useHttps(tls.sslSocketFactory(), false);
            server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        wake.start(host, WAKE_PORT);
        rest.start(host, requestedPort);
        voice.start(host, VOICE_PORT);
        log.print("listening (wake :" + WAKE_PORT + ", REST https :" + getPort()
                + ", voice wss :" + VOICE_PORT + ")");
    }

    public void stop() {
        for (MockWebServer server : new MockWebServer[]{wake, rest, voice}) {
            try {
                server.shutdown();
            } catch (IOException ignored) {
            }
        }
    }

    /** The HTTPS REST port, for the discovery record. */
    public int getPort() {
        return rest.getPort();
    }

    /** The PIN shown by the last PIN display request (null before one). */
    public String getPin() {
        return pin;
    }

    /** The client token issued by the last right PIN (null before one). */
    public String getClientToken() {
        return clientToken;
    }

    /** The on-screen keyboard opens (empty): the keyboard state reads visible from now on, not only once text is there. */
    public void openKeyboard() {
        setKeyboard(true);
    }

    /** Empties the on-screen keyboard and opens or closes it. */
    private void setKeyboard(boolean open) {
        synchronized (keyboardText) {
            keyboardText.setLength(0);
            keyboardOpen = open;
        }
    }

    /** Total bytes of audio received on the voice socket. */
    public long getVoiceBytes() {
        return voiceBytes.get();
    }

    /** Every command received, as printed without the "FireTV stand-in <address>: " prefix. */
    public BlockingQueue<String> received() {
        return log.received();
    }

    /** Takes received commands until {@code command} arrives; false if it does not within the time. */
    public boolean await(String command, long millis) throws InterruptedException {
        return log.await(command, millis);
    }

    /** The next REST request is answered 403, as a TV does that no longer knows the client token. */
    public void answerNextWith403() {
        forbidNext.set(true);
    }

    private MockResponse onWake(RecordedRequest request) {
        if ("POST".equals(request.getMethod()) && "/apps/FireTVRemote".equals(request.getPath())) {
            log.record("wake");
            return new MockResponse().setResponseCode(201);
        }
        log.record("unknown " + request.getMethod() + " " + request.getPath());
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse onRest(RecordedRequest request) {
        String method = request.getMethod();
        String path = request.getRequestUrl().encodedPath();
        String action = request.getRequestUrl().queryParameter("action");
        JsonObject body = Http.readJson(request);
        if (forbidNext.getAndSet(false)) {
            log.record("403 " + method + " " + path);
            return new MockResponse().setResponseCode(403);
        }
        if (!apiKey.equals(request.getHeader("X-Api-Key"))) {
            log.record("rejected " + method + " " + path + ": wrong X-Api-Key");
            return new MockResponse().setResponseCode(403);
        }
        if ("POST".equals(method) && "/v1/FireTV/pin/display".equals(path)) {
            // The PIN is never shown on any screen, unlike a real TV's PIN display: it is only
            // kept and logged, and a caller reads it through getPin() to complete verify.
            pin = String.format("%04d", random.nextInt(10000));
            log.record("PIN " + pin);
            return description("OK");
        }
        if ("POST".equals(method) && "/v1/FireTV/pin/verify".equals(path)) {
            String given = string(body, "pin");
            if (pin == null || !pin.equals(given)) {
                log.record("wrong PIN " + given);
                return new MockResponse().setResponseCode(400).setBody(json("description", "Invalid PIN"));
            }
            clientToken = UUID.randomUUID().toString();
            log.record("paired");
            return description(clientToken);
        }
        if (clientToken == null || !clientToken.equals(request.getHeader("X-Client-Token"))) {
            log.record("rejected " + method + " " + path + ": wrong X-Client-Token");
            return new MockResponse().setResponseCode(403);
        }
        if ("GET".equals(method) && "/v1/FireTV".equals(path)) {
            log.record("status");
            JsonObject status = new JsonObject();
            status.addProperty("description", "OK");
            status.addProperty("isVolumeControlsSupported", true);
            return new MockResponse().setBody(status.toString());
        }
        if ("POST".equals(method) && "/v1/FireTV".equals(path) && action != null) {
            String type = string(body, "keyActionType");
            if ("back".equals(action)) {
                setKeyboard(false); // back closes the on-screen keyboard
            }
            log.record("key " + action + (type != null ? " " + type : ""));
            return description("OK");
        }
        if ("POST".equals(method) && "/v1/media".equals(path) && action != null) {
            String direction = string(body, "direction");
            log.record("media " + action + (direction != null ? " " + direction : ""));
            return description("OK");
        }
        if ("POST".equals(method) && "/v1/FireTV/text".equals(path)) {
            String text = string(body, "text");
            synchronized (keyboardText) {
                keyboardText.append(text != null ? text : "");
            }
            log.record("text " + text);
            return description("OK");
        }
        if ("GET".equals(method) && "/v1/FireTV/keyboard".equals(path)) {
            JsonObject keyboard = new JsonObject();
            synchronized (keyboardText) {
                keyboard.addProperty("state", !keyboardOpen && keyboardText.length() == 0 ? "hidden" : "visible");
                keyboard.addProperty("text", keyboardText.toString());
            }
            log.record("keyboard");
            return new MockResponse().setBody(keyboard.toString());
        }
        if ("GET".equals(method) && "/v1/FireTV/apps".equals(path)) {
            JsonArray apps = new JsonArray();
            for (String[] app : APPS) {
                JsonObject entry = new JsonObject();
                entry.addProperty("appId", app[0]);
                entry.addProperty("name", app[1]);
                entry.addProperty("iconArtSmallUri", "https://" + address + ":" + getPort() + "/icons/" + app[0] + ".png");
                apps.add(entry);
            }
            log.record("apps");
            return new MockResponse().setBody(apps.toString());
        }
        if ("POST".equals(method) && path.startsWith("/v1/FireTV/app/")) {
            log.record("launch " + path.substring("/v1/FireTV/app/".length()));
            return description("OK");
        }
        if ("POST".equals(method) && "/v1/FireTV/voiceCommand".equals(path)
                && ("start".equals(action) || "stop".equals(action))) {
            log.record("voice " + action);
            return description("OK");
        }
        log.record("unknown " + method + " " + request.getPath());
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse onVoiceUpgrade(RecordedRequest request) {
        if (!apiKey.equals(request.getHeader("X-Api-Key"))
                || clientToken == null || !clientToken.equals(request.getHeader("X-Client-Token"))) {
            log.record("rejected voice socket: wrong X-Api-Key or X-Client-Token");
            return new MockResponse().setResponseCode(403);
        }
        log.record("voice socket open");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                voiceBytes.addAndGet(bytes.size());
                log.record("voice " + bytes.size() + " bytes");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }
        });
    }

    private static String string(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static String json(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object.toString();
    }

    private static MockResponse description(String value) {
        return new MockResponse().setBody(json("description", value));
    }
}
