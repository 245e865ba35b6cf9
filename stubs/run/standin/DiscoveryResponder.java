// Stand-in for the network side of discovery: answers SSDP M-SEARCH and DNS-SD queries for the stand-in TVs.
package standin;

import com.connectsdk.discovery.provider.DnsMessage;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers discovery on a loopback address, for the stand-in TVs. API:
 * <pre>
 * DiscoveryResponder r = DiscoveryResponder.start("127.0.0.2");   // UDP 1900 (SSDP) and 5353 (DNS-SD)
 * r.useForDiscovery();       // points the app's SSDP/Zeroconf providers here (system properties)
 * r.addSsdp(searchTarget, uuid, tvHost, friendlyName, modelName);
 *     // answers M-SEARCH for searchTarget; LOCATION is http://tvHost:&lt;free port&gt;/description.xml,
 *     // served from tvHost by this responder (so the service's address is the TV's)
 * r.addZeroconf(instanceName, serviceType, tvHost, tvPort, "md=Model", ...);
 *     // answers PTR queries for serviceType (e.g. "_amzn-wplay._tcp.local.") with PTR, SRV
 *     // (tvHost:tvPort), TXT and A; instanceName must have no dots
 * r.remove(uuidOrInstanceName);   // stops answering for it
 * r.close();
 * </pre>
 * start(host, ssdpPort, zeroconfPort) picks other ports.
 */
public class DiscoveryResponder implements AutoCloseable {
    private final DatagramSocket ssdpSocket;
    private final DatagramSocket zeroconfSocket;
    private final Map<String, String[]> ssdp = new ConcurrentHashMap<>();
    private final Map<String, HttpServer> descriptions = new ConcurrentHashMap<>();
    private final Map<String, DnsMessage.Record[]> zeroconf = new ConcurrentHashMap<>();

    public static DiscoveryResponder start(String host) throws IOException {
        return start(host, 1900, 5353);
    }

    public static DiscoveryResponder start(String host, int ssdpPort, int zeroconfPort) throws IOException {
        return new DiscoveryResponder(host, ssdpPort, zeroconfPort);
    }

    private DiscoveryResponder(String host, int ssdpPort, int zeroconfPort) throws IOException {
        ssdpSocket = bind(host, ssdpPort);
        zeroconfSocket = bind(host, zeroconfPort);
        serve(ssdpSocket, this::answerSsdp);
        serve(zeroconfSocket, this::answerZeroconf);
    }

    public void useForDiscovery() {
        System.setProperty(SSDPDiscoveryProvider.ADDRESS_PROPERTY, address(ssdpSocket));
        System.setProperty(ZeroconfDiscoveryProvider.ADDRESS_PROPERTY, address(zeroconfSocket));
    }

    public void addSsdp(String searchTarget, String uuid, String tvHost, String friendlyName, String modelName) throws IOException {
        String xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<friendlyName>" + friendlyName + "</friendlyName>"
                + "<modelName>" + modelName + "</modelName><UDN>uuid:" + uuid + "</UDN></device></root>";
        HttpServer server = HttpServer.create(new InetSocketAddress(tvHost, 0), 0);
        server.createContext("/description.xml", exchange -> {
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        descriptions.put(uuid, server);
        ssdp.put(uuid, new String[]{searchTarget, "http://" + tvHost + ":" + server.getAddress().getPort() + "/description.xml"});
    }

    public void addZeroconf(String instanceName, String serviceType, String tvHost, int tvPort, String... txt) throws IOException {
        String instance = instanceName + "." + serviceType;
        String target = "tv-" + tvHost.replace('.', '-') + ".local.";
        DnsMessage.Record ptr = new DnsMessage.Record(serviceType, DnsMessage.PTR);
        ptr.target = instance;
        DnsMessage.Record srv = new DnsMessage.Record(instance, DnsMessage.SRV);
        srv.target = target;
        srv.port = tvPort;
        DnsMessage.Record text = new DnsMessage.Record(instance, DnsMessage.TXT);
        text.texts.addAll(Arrays.asList(txt));
        DnsMessage.Record a = new DnsMessage.Record(target, DnsMessage.A);
        a.address = InetAddress.getByName(tvHost).getAddress();
        for (DnsMessage.Record record : new DnsMessage.Record[]{ptr, srv, text, a}) {
            record.ttl = 120;
        }
        zeroconf.put(instanceName, new DnsMessage.Record[]{ptr, srv, text, a});
    }

    public void remove(String uuidOrInstanceName) {
        ssdp.remove(uuidOrInstanceName);
        zeroconf.remove(uuidOrInstanceName);
        HttpServer server = descriptions.remove(uuidOrInstanceName);
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    public void close() {
        ssdpSocket.close();
        zeroconfSocket.close();
        for (HttpServer server : descriptions.values()) {
            server.stop(0);
        }
    }

    private void answerSsdp(DatagramPacket packet) throws IOException {
        String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        for (Map.Entry<String, String[]> entry : ssdp.entrySet()) {
            String searchTarget = entry.getValue()[0];
            // Matches only the exact target or ssdp:all, by raw substring with the header spelled
            // "ST: ", and answers at once; UPnP root devices also answer upnp:rootdevice and uuid:
            // targets, read header names case-insensitively and wait a random delay up to MX.
            if (request.startsWith("M-SEARCH") && (request.contains("\r\nST: " + searchTarget + "\r\n") || request.contains("\r\nST: ssdp:all\r\n"))) {
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + entry.getValue()[1]
                        + "\r\nST: " + searchTarget + "\r\nUSN: uuid:" + entry.getKey() + "::" + searchTarget + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                ssdpSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
        }
    }

    private void answerZeroconf(DatagramPacket packet) throws IOException {
        DnsMessage query = DnsMessage.decode(packet.getData(), packet.getLength());
        if (query.response) {
            return;
        }
        DnsMessage answer = new DnsMessage();
        answer.id = query.id;
        answer.response = true;
        for (DnsMessage.Record question : query.questions) {
            for (DnsMessage.Record[] records : zeroconf.values()) {
                // Only PTR questions get an answer, always with all four records in the answer
                // section; an mDNS responder also answers direct SRV, TXT and A questions.
                if (question.type == DnsMessage.PTR && records[0].name.equalsIgnoreCase(question.name)) {
                    answer.answers.addAll(Arrays.asList(records));
                }
            }
        }
        if (!answer.answers.isEmpty()) {
            byte[] bytes = answer.encode();
            zeroconfSocket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
        }
    }

    private interface Handler {
        void handle(DatagramPacket packet) throws IOException;
    }

    private static DatagramSocket bind(String host, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        return socket;
    }

    private static String address(DatagramSocket socket) {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    private static void serve(DatagramSocket socket, Handler handler) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[9000];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    handler.handle(packet);
                } catch (IOException | RuntimeException e) {
                    // closed, or a malformed query
                }
            }
        }, "discovery-responder");
        thread.setDaemon(true);
        thread.start();
    }
}
