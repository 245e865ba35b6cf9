// Stand-in for the device SDK's Zeroconf discovery (com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider), written from its callers.
package com.connectsdk.discovery.provider;

import android.content.Context;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.config.ServiceDescription;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

/**
 * DNS-SD: one PTR query for the filters' service types ("zeroconf" key) to
 * {@code discovery.zeroconf.address} (system property "host:port", default the mDNS group
 * 224.0.0.251:5353), sent from an ordinary port, so responders answer it directly. An answer
 * needs the instance's SRV and A records (and TXT, for the model "md"/"model") beside the PTR.
 */
public class ZeroconfDiscoveryProvider extends DiscoveryProvider {
    public static final String ADDRESS_PROPERTY = "discovery.zeroconf.address";

    public ZeroconfDiscoveryProvider(Context context) {
        // The target is a setting here, while the Connect SDK's JmDNS always uses the mDNS group.
        super(context, ADDRESS_PROPERTY, "224.0.0.251:5353");
    }

    @Override
    protected List<byte[]> queries() {
        DnsMessage query = new DnsMessage();
        for (DiscoveryFilter filter : filters) {
            String type = filter.getFilter("zeroconf");
            if (type != null) {
                query.questions.add(new DnsMessage.Record(type, DnsMessage.PTR));
            }
        }
        return query.questions.isEmpty() ? Collections.emptyList() : Collections.singletonList(query.encode());
    }

    @Override
    protected void handle(DatagramPacket packet) throws UnknownHostException {
        DnsMessage message = DnsMessage.decode(packet.getData(), packet.getLength());
        if (!message.response) {
            return;
        }
        for (DnsMessage.Record ptr : message.answers) {
            for (DiscoveryFilter filter : filters) {
                String type = filter.getFilter("zeroconf");
                if (ptr.type != DnsMessage.PTR || type == null || !sameName(ptr.name, type)) {
                    continue;
                }
                String key = ptr.target + "|" + filter.getServiceId();
                DnsMessage.Record srv = find(message, ptr.target, DnsMessage.SRV);
                DnsMessage.Record address = srv == null ? null : find(message, srv.target, DnsMessage.A);
                // A service whose SRV or A record is not in this same reply is skipped until a
                // later answer carries them, while JmDNS, which the Connect SDK uses, asks for
                // missing records itself.
                if (address == null || seen(key)) {
                    continue;
                }
                ServiceDescription description = new ServiceDescription();
                description.setUUID(ptr.target);
                description.setServiceID(filter.getServiceId());
                description.setIpAddress(InetAddress.getByAddress(address.address).getHostAddress());
                description.setPort(srv.port);
                String suffix = "." + ptr.name;
                description.setFriendlyName(ptr.target.endsWith(suffix)
                        ? ptr.target.substring(0, ptr.target.length() - suffix.length()) : ptr.target);
                DnsMessage.Record txt = find(message, ptr.target, DnsMessage.TXT);
                for (String entry : txt == null ? Collections.<String>emptyList() : txt.texts) {
                    if (entry.startsWith("md=") || entry.startsWith("model=")) {
                        description.setModelName(entry.substring(entry.indexOf('=') + 1));
                    }
                }
                added(key, description);
            }
        }
    }

    private static boolean sameName(String a, String b) {
        return (a.endsWith(".") ? a : a + ".").equalsIgnoreCase(b.endsWith(".") ? b : b + ".");
    }

    private static DnsMessage.Record find(DnsMessage message, String name, int type) {
        for (DnsMessage.Record record : message.answers) {
            if (record.type == type && sameName(record.name, name)) {
                return record;
            }
        }
        return null;
    }
}
