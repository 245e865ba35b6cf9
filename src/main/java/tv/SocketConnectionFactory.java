/*
 * Builds a SocketConnection for a discovered service, sharing one OkHttpClient and one token map
 * among all the connections it makes. The WebSocket URL is assembled from the service
 * description's address and port plus the app's label in Base64. When the Samsung config holds a
 * non-empty session id, "&session=" is added, which makes SocketConnection skip onPairingRequired.
 */
package tv;

import android.content.Context;
import android.util.Base64;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.airplay.DeviceService;
import okhttp3.OkHttpClient;

/**
 * Makes the remote-control socket of a service: its address and the port its description carries
 * (set from the model series), the app's name, and the PIN pairing's session id from its config.
 * Tokens the TVs hand out on an allow are kept here, per TV address, for the app's run.
 */
public class SocketConnectionFactory {
    private static final SocketConnectionFactory instance = new SocketConnectionFactory();

    /**
     * One client with a 10-second connect timeout serves every socket, so a TV that never answers
     * ends in onFailure after 10 s.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
    /**
     * Keyed by IP address and kept in memory only. It is a ConcurrentHashMap because sockets store
     * tokens from OkHttp's threads.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static SocketConnectionFactory getInstance() {
        return instance;
    }

    public SocketConnection create(DeviceService service) {
        ServiceDescription description = service.getServiceDescription();
        ServiceConfig config = service.getServiceConfig();
        // With no DiscoveryManager, or one that has no context, the name falls back to "Remote".
        Context context = DiscoveryManager.getInstance() == null ? null : DiscoveryManager.getInstance().getContext();
        String name = context == null ? "Remote" : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String url = "ws://" + description.getIpAddress() + ":" + description.getPort()
                + "/api/v2/channels/samsung.remote.control?name="
                + Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String session = config instanceof SamsungServiceConfig ? ((SamsungServiceConfig) config).getSessionID() : null;
        // A null or empty session id adds nothing, leaving a stored token or the allow prompt to
        // admit the app.
        if (session != null && !session.isEmpty()) {
            url += "&session=" + session;
        }
        // The IP address doubles as the token key, so a TV reached again at the same address
        // reuses its token.
        return new SocketConnection(client, url, tokens, description.getIpAddress());
    }
}
