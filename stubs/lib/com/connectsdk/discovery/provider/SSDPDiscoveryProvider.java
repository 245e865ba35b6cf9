// Stand-in for the device SDK's SSDP discovery (com.connectsdk.discovery.provider.SSDPDiscoveryProvider), written from its callers.
package com.connectsdk.discovery.provider;

import android.content.Context;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.config.ServiceDescription;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * SSDP: an M-SEARCH per filter search target ("ssdp" key) to {@code discovery.ssdp.address}
 * (system property "host:port", default the SSDP multicast group 239.255.255.250:1900). Each
 * answer's LOCATION is fetched for the device description (friendly name, model name, UDN); the service's address and port are LOCATION's.
 */
public class SSDPDiscoveryProvider extends DiscoveryProvider {
    public static final String ADDRESS_PROPERTY = "discovery.ssdp.address";

    public SSDPDiscoveryProvider(Context context) {
        super(context, ADDRESS_PROPERTY, "239.255.255.250:1900");
    }

    @Override
    protected List<byte[]> queries() {
        List<byte[]> queries = new ArrayList<>();
        for (DiscoveryFilter filter : filters) {
            String searchTarget = filter.getFilter("ssdp");
            if (searchTarget != null) {
                String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + target.getHostString() + ":" + target.getPort()
                        + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + searchTarget + "\r\n\r\n";
                queries.add(search.getBytes(StandardCharsets.US_ASCII));
            }
        }
        return queries;
    }

    @Override
    protected void handle(DatagramPacket packet) {
        String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
        // Only replies to a search are handled here, while the Connect SDK also takes NOTIFY alive
        // and byebye announcements and drops a device that says byebye.
        if (!lines[0].startsWith("HTTP/1.1 200")) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
            }
        }
        String searchTarget = headers.get("ST");
        String location = headers.get("LOCATION");
        String usn = headers.get("USN");
        if (searchTarget == null || location == null || usn == null) {
            return;
        }
        for (DiscoveryFilter filter : filters) {
            String key = usn + "|" + filter.getServiceId();
            if (searchTarget.equals(filter.getFilter("ssdp")) && !seen(key)) {
                resolving(key);
                Util.runInBackground(() -> resolve(key, filter.getServiceId(), location, usn));
            }
        }
    }

    private void resolve(String key, String serviceId, String location, String usn) {
        try {
            URL url = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            Document document;
            try (InputStream in = connection.getInputStream()) {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                connection.disconnect();
            }
            ServiceDescription description = new ServiceDescription();
            String udn = text(document, "UDN");
            description.setUUID(udn != null ? udn : usn.split("::")[0]);
            description.setServiceID(serviceId);
            description.setIpAddress(url.getHost());
            description.setPort(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
            description.setFriendlyName(text(document, "friendlyName"));
            description.setModelName(text(document, "modelName"));
            added(key, description);
        } catch (Exception e) {
            // not reachable or no description: tried again when it next answers after the timeout
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
