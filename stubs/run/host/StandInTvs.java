/*
 * Host driver (not app code): the stand-in TVs of a run, each on its own loopback address, and the
 * discovery responder that announces them (the app's discovery is pointed at it). Only TVs whose
 * service the app registers can appear in the device list.
 */
package host;

import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.config.FireTVServiceConfig;

import java.io.IOException;

import standin.DiscoveryResponder;
import standin.FireTvStandIn;

public class StandInTvs implements AutoCloseable {
    public final DiscoveryResponder responder;
    public final FireTvStandIn fireTv;

    private StandInTvs(DiscoveryResponder responder, FireTvStandIn fireTv) {
        this.responder = responder;
        this.fireTv = fireTv;
    }

    /** Starts the responder on 127.0.0.2 and the TVs, announced with a 1 s discovery round. */
    public static StandInTvs start() throws IOException {
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "1000");
        // free ports on 127.0.0.2, so parallel runs on one machine do not answer for each other
        DiscoveryResponder responder = DiscoveryResponder.start("127.0.0.2", 0, 0);
        responder.useForDiscovery();
        FireTvStandIn fireTv = new FireTvStandIn("127.0.0.11", 0, new FireTVServiceConfig("").getAPIKey());
        StandInTvs tvs = new StandInTvs(responder, fireTv);
        try {
            fireTv.start();
            responder.addZeroconf("Living Room Fire TV", "_amzn-wplay._tcp.local.", "127.0.0.11", fireTv.getPort(), "md=AFTMM");
        } catch (IOException | RuntimeException e) {
            tvs.close();
            throw e;
        }
        return tvs;
    }

    /** The PIN a stand-in TV shows now (the last one asked for), or null. */
    public String shownPin() {
        return fireTv.getPin();
    }

    @Override
    public void close() {
        fireTv.stop();
        responder.close();
        System.clearProperty(DiscoveryProvider.INTERVAL_PROPERTY);
    }
}
