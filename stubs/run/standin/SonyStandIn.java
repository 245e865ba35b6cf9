/*
 * A stand-in Sony BRAVIA TV for runs and tests, on loopback only. It binds its own 127.0.0.x address
 * on port 80 (app.airplay.SonyTvService builds "http://<ip>/sony/..." URLs, so port 80) and answers
 * the BRAVIA JSON-RPC calls (accessControl PIN registration issuing an auth cookie, system,
 * appControl), IRCC SOAP key presses, the DIAL app list and launches. It prints each request it receives as
 * "Sony stand-in <address>: <command>" and records the command in received().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves everything from one MockWebServer on port 80 through onRequest. DIAL paths need no auth,
 * /sony/accessControl runs the PIN registration, and every other /sony/ call is refused with 403
 * unless it carries the auth cookie that the last successful registration set. The first
 * actRegister without credentials creates the PIN; a correct PIN clears it and replaces the
 * cookie, so only the newest client stays paired. Key codes are built once in the constructor and
 * mapped both ways, so an IRCC body turns back into a key name. The power state that
 * setPowerStatus or the PowerOff and WakeUp keys set is what getPowerStatus reports.
 */
public class SonyStandIn {
    public static final int PORT = 80;
    /** The SSDP search target SonyTvService.discoveryFilter() looks for. */
    public static final String SEARCH_TARGET = "urn:schemas-sony-com:service:IRCC:1";

    /** The remote keys the TV lists in getRemoteControllerInfo, in its own spelling. */
    private static final String[] KEY_NAMES = {
            "PowerOff", "WakeUp", "Input", "TvInput", "Tv", "Tv_Radio", "GGuide", "Display", "Home",
            "Options", "Return", "Exit", "Up", "Down", "Left", "Right", "Confirm", "DpadCenter",
            "CursorUp", "CursorDown", "CursorLeft", "CursorRight", "Red", "Green", "Yellow", "Blue",
            "Num0", "Num1", "Num2", "Num3", "Num4", "Num5", "Num6", "Num7", "Num8", "Num9", "Num11", "Num12",
            "VolumeUp", "VolumeDown", "Mute", "ChannelUp", "ChannelDown", "Jump", "SubTitle", "ClosedCaption",
            "Enter", "Digital", "DigitalToggle", "Audio", "Wide", "Mode3D", "SyncMenu", "TopMenu", "ActionMenu",
            "Help", "DUX", "OneTouchView", "Play", "Pause", "Stop", "Forward", "Rewind", "Prev", "Next", "Rec",
            "Hdmi1", "Hdmi2", "Hdmi3", "Hdmi4", "Component1", "Component2", "AnalogRgb1", "Netflix", "YouTube",
    };

    private static final String[][] APPS = {
            {"com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity", "Netflix"},
            {"com.sony.dtv.com.google.android.youtube.tv.com.google.android.apps.youtube.tv.activity.ShellActivity", "YouTube"},
            {"com.sony.dtv.com.hulu.livingroomplus.com.hulu.livingroomplus.MainActivity", "Hulu"},
            {"com.sony.dtv.com.android.vending.com.google.android.finsky.activities.TvMainActivity", "Play Store"},
    };

    private final String address;
    private final SecureRandom random = new SecureRandom();
    private final Log log;
    private final Map<String, String> codeByName = new LinkedHashMap<>();
    private final Map<String, String> nameByCode = new LinkedHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private volatile String pin;
    private volatile String authCookie;
    private volatile boolean powerActive = true;
    private volatile boolean textInput;

    /**
     * @param address its own loopback address, e.g. "127.0.0.14"
     */
    public SonyStandIn(String address) {
        this.address = address;
        this.log = new Log("Sony", address);
        // made-up but well-formed IRCC codes: 13 bytes, one distinct command byte per key
        for (int i = 0; i < KEY_NAMES.length; i++) {
            byte[] ircc = {0, 0, 0, 2, 0, 0, 0, (byte) 0x97, 0, 0, 0, (byte) (i + 1), 3};
            String code = Base64.getEncoder().encodeToString(ircc);
            codeByName.put(KEY_NAMES[i], code);
            nameByCode.put(code, KEY_NAMES[i]);
        }
    }

    public void start() throws IOException {
        server.setDispatcher(Http.dispatcher(this::onRequest));
        server.start(InetAddress.getByName(address), PORT);
        log.print("listening (http :" + PORT + ")");
    }

    public void stop() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** The SSDP search target this TV answers (SonyTvService's ssdp filter). */
    public String getSearchTarget() {
        return SEARCH_TARGET;
    }

    /** The PIN the TV shows since the last unregistered actRegister (null when none is shown). */
    public String getPin() {
        return pin;
    }

    /** getApplicationStatusList reports textInput "on" (a text field is focused) or "off". */
    public void setTextInput(boolean on) {
        textInput = on;
    }

    /** Every command received, as printed without the "Sony stand-in <address>: " prefix. */
    public BlockingQueue<String> received() {
        return log.received();
    }

    /** Takes received commands until {@code command} arrives; false if it does not within the time. */
    public boolean await(String command, long millis) throws InterruptedException {
        return log.await(command, millis);
    }

    private MockResponse onRequest(RecordedRequest request) {
        String method = request.getMethod();
        String path = request.getRequestUrl().encodedPath();
        if ("GET".equals(method) && "/DIAL/sony/applist".equals(path)) {
            log.record("apps");
            return xml(appList());
        }
        if ("POST".equals(method) && path.startsWith("/DIAL/apps/")) {
            String id = path.substring("/DIAL/apps/".length());
            log.record("launch " + id);
            return new MockResponse().setResponseCode(201).setHeader("LOCATION", "http://" + address + path + "/run");
        }
        if (!"POST".equals(method) || !path.startsWith("/sony/")) {
            log.record("unknown " + method + " " + request.getPath());
            return new MockResponse().setResponseCode(404);
        }
        if ("/sony/accessControl".equals(path)) {
            return onAccessControl(request, Http.readJson(request));
        }
        if (authCookie == null || !authCookie.equals(cookie(request.getHeader("Cookie"), "auth"))) {
            log.record("rejected " + path + ": no auth cookie");
            return new MockResponse().setResponseCode(403).setBody("{\"error\":[403,\"Forbidden\"]}");
        }
        if ("/sony/IRCC".equals(path)) {
            return onIrcc(request);
        }
        JsonObject body = Http.readJson(request);
        String rpc = body != null && body.has("method") ? body.get("method").getAsString() : null;
        JsonArray params = body != null && body.has("params") && body.get("params").isJsonArray()
                ? body.getAsJsonArray("params") : new JsonArray();
        JsonElement id = body != null && body.has("id") ? body.get("id") : null;
        if ("/sony/system".equals(path) && "getRemoteControllerInfo".equals(rpc)) {
            log.record(rpc);
            JsonObject info = new JsonObject();
            info.addProperty("bundled", true);
            info.addProperty("type", "IR_REMOTE_BUNDLE_TYPE_AEP_N");
            JsonArray codes = new JsonArray();
            for (Map.Entry<String, String> entry : codeByName.entrySet()) {
                JsonObject code = new JsonObject();
                code.addProperty("name", entry.getKey());
                code.addProperty("value", entry.getValue());
                codes.add(code);
            }
            return result(id, info, codes);
        }
        if ("/sony/system".equals(path) && "getSystemSupportedFunction".equals(rpc)) {
            // lists no function, so no WOL entry and no MAC: the service sends no Wake-on-LAN
            log.record(rpc);
            return result(id, new JsonArray());
        }
        if ("/sony/system".equals(path) && "setPowerStatus".equals(rpc)) {
            boolean on = member(params, "status") != null && member(params, "status").getAsBoolean();
            powerActive = on;
            log.record(rpc + " " + on);
            return result(id);
        }
        if ("/sony/system".equals(path) && "getPowerStatus".equals(rpc)) {
            log.record(rpc);
            JsonObject status = new JsonObject();
            status.addProperty("status", powerActive ? "active" : "standby");
            return result(id, status);
        }
        if ("/sony/appControl".equals(path) && "setTextForm".equals(rpc)) {
            JsonElement text = params.size() > 0 ? params.get(0) : null;
            log.record("text " + (text == null || text.isJsonNull() ? null : text.getAsString()));
            return result(id);
        }
        if ("/sony/appControl".equals(path) && "getApplicationStatusList".equals(rpc)) {
            log.record(rpc);
            JsonArray list = new JsonArray();
            list.add(appStatus("textInput", textInput));
            list.add(appStatus("cursorDisplay", false));
            list.add(appStatus("webBrowse", false));
            return result(id, list);
        }
        if ("/sony/appControl".equals(path) && "setActiveApp".equals(rpc)) {
            JsonElement uri = member(params, "uri");
            log.record("browser " + (uri != null ? uri.getAsString() : null));
            return result(id);
        }
        log.record("unknown method " + path + " " + rpc);
        return error(id, 12, "No Such Method");
    }

    private MockResponse onAccessControl(RecordedRequest request, JsonObject body) {
        JsonElement id = body != null && body.has("id") ? body.get("id") : null;
        if (body == null || !body.has("method") || !"actRegister".equals(body.get("method").getAsString())) {
            log.record("unknown method /sony/accessControl");
            return error(id, 12, "No Such Method");
        }
        if (authCookie != null && authCookie.equals(cookie(request.getHeader("Cookie"), "auth"))) {
            log.record("register");
            return result(id);
        }
        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            log.record("register 401");
            if (pin == null) {
                pin = String.format("%04d", random.nextInt(10000));
                log.record("PIN " + pin);
            }
            return error(id, 401, "Unauthorized").setResponseCode(401);
        }
        String given = null;
        if (authorization.startsWith("Basic ")) {
            try {
                String credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8);
                given = credentials.substring(credentials.indexOf(':') + 1);
            } catch (RuntimeException ignored) {
            }
        }
        if (pin == null || !pin.equals(given)) {
            log.record("wrong PIN " + given);
            return error(id, 401, "Unauthorized").setResponseCode(401);
        }
        pin = null;
        byte[] token = new byte[16];
        random.nextBytes(token);
        authCookie = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        log.record("paired");
        return result(id).setHeader("Set-Cookie", "auth=" + authCookie + "; Path=/sony/");
    }

    private MockResponse onIrcc(RecordedRequest request) {
        String action = request.getHeader("SOAPACTION");
        String code = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            NodeList nodes = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBody().readByteArray()))
                    .getElementsByTagNameNS("*", "IRCCCode");
            code = nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
        } catch (Exception ignored) {
        }
        String name = code != null ? nameByCode.get(code) : null;
        if (action == null || !action.replace("\"", "").equals(SEARCH_TARGET + "#X_SendIRCC") || name == null) {
            log.record("bad IRCC " + code + " (SOAPACTION " + action + ")");
            return new MockResponse().setResponseCode(500).setHeader("Content-Type", "text/xml; charset=utf-8")
                    .setBody("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                            + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                            + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>800</errorCode>"
                            + "<errorDescription>Cannot accept the IRCC Code</errorDescription></UPnPError></detail>"
                            + "</s:Fault></s:Body></s:Envelope>");
        }
        if ("PowerOff".equals(name)) {
            powerActive = false;
        } else if ("WakeUp".equals(name)) {
            powerActive = true;
        }
        log.record("key " + name);
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8")
                .setBody("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                        + "<u:X_SendIRCCResponse xmlns:u=\"" + SEARCH_TARGET + "\"></u:X_SendIRCCResponse>"
                        + "</s:Body></s:Envelope>");
    }

    private String appList() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<applist>");
        for (String[] app : APPS) {
            xml.append("<app><id>").append(app[0]).append("</id><name>").append(app[1])
                    .append("</name><icon_url>http://").append(address).append("/DIAL/icon/")
                    .append(app[0]).append(".png</icon_url></app>");
        }
        return xml.append("</applist>\n").toString();
    }

    private static JsonObject appStatus(String name, boolean on) {
        JsonObject status = new JsonObject();
        status.addProperty("name", name);
        status.addProperty("status", on ? "on" : "off");
        return status;
    }

    /** The named member of the first object in params, null if there is none. */
    private static JsonElement member(JsonArray params, String name) {
        if (params.size() == 0 || !params.get(0).isJsonObject()) {
            return null;
        }
        JsonElement value = params.get(0).getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? null : value;
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split("[;,]")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && name.equals(pair[0].trim())) {
                return pair[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    private static MockResponse result(JsonElement id, JsonElement... values) {
        JsonArray result = new JsonArray();
        for (JsonElement value : values) {
            result.add(value);
        }
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        reply.add("id", id);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
    }

    private static MockResponse error(JsonElement id, int code, String message) {
        JsonArray error = new JsonArray();
        error.add(code);
        error.add(message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        reply.add("id", id);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=\"utf-8\"").setBody(body);
    }
}
