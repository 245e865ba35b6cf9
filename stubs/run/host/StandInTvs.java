/*
 * Host driver (not app code): the stand-in TVs of a run, each on its own loopback address, and the
 * discovery responder that announces them (the app's discovery is pointed at it): Fire TV
 * 127.0.0.11, Roku .12, Samsung (modern series, allow prompt) .13, Sony .14, Google TV .15, Apple TV
 * (MRP) .16. The Apple TV Companion service has no stand-in (its protocol keys are blank).
 */
package host;

import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.config.FireTVServiceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.AppleTvMrpStandIn;
import standin.DiscoveryResponder;
import standin.FireTvStandIn;
import standin.GoogleTvStandIn;
import standin.RokuStandIn;
import standin.SamsungStandIn;
import standin.SonyStandIn;

public class StandInTvs implements AutoCloseable {
    public final DiscoveryResponder responder;
    public final FireTvStandIn fireTv = new FireTvStandIn("127.0.0.11", 0, new FireTVServiceConfig("").getAPIKey());
    public final RokuStandIn roku = new RokuStandIn("127.0.0.12", "Den Roku", "Roku Ultra");
    public final SamsungStandIn samsung = new SamsungStandIn("127.0.0.13", "Bedroom Samsung", "UE55MU7000", SamsungStandIn.MODERN_PORT);
    public final SonyStandIn sony = new SonyStandIn("127.0.0.14");
    public final GoogleTvStandIn googleTv = new GoogleTvStandIn("127.0.0.15");
    public final AppleTvMrpStandIn appleTv = new AppleTvMrpStandIn("127.0.0.16", 0);

    private final List<Runnable> started = new ArrayList<>();

    private StandInTvs(DiscoveryResponder responder) {
        this.responder = responder;
    }

    /** Starts the responder on 127.0.0.2 and the TVs, announced with a 1 s discovery round. */
    public static StandInTvs start() throws Exception {
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "1000");
        // free ports on 127.0.0.2, so parallel runs on one machine do not answer for each other
        DiscoveryResponder responder = DiscoveryResponder.start("127.0.0.2", 0, 0);
        responder.useForDiscovery();
        StandInTvs tvs = new StandInTvs(responder);
        try {
            tvs.fireTv.start();
            tvs.started.add(tvs.fireTv::stop);
            responder.addZeroconf("Living Room Fire TV", "_amzn-wplay._tcp.local.", "127.0.0.11", tvs.fireTv.getPort(), "md=AFTMM");
            tvs.roku.start();
            tvs.started.add(tvs.roku::stop);
            responder.addSsdp(RokuStandIn.SEARCH_TARGET, "roku-12", "127.0.0.12", "Den Roku", "Roku Ultra");
            tvs.samsung.start();
            tvs.started.add(tvs.samsung::stop);
            tvs.samsung.register(responder);
            tvs.sony.start();
            tvs.started.add(tvs.sony::stop);
            responder.addSsdp(SonyStandIn.SEARCH_TARGET, "sony-14", "127.0.0.14", "Office BRAVIA", "KD-55X80J");
            tvs.googleTv.start();
            tvs.started.add(tvs.googleTv::stop);
            responder.addZeroconf("Kitchen Google TV", GoogleTvStandIn.SERVICE_TYPE, "127.0.0.15", tvs.googleTv.getPort());
            tvs.appleTv.start();
            tvs.started.add(tvs.appleTv::stop);
            tvs.appleTv.advertise(responder, "Lounge Apple TV");
        } catch (Exception e) {
            tvs.close();
            throw e;
        }
        return tvs;
    }

    /** The PIN that the TV at the address in this text (a picked row) shows now, or null. */
    public String shownPin(String row) {
        return row == null ? null : row.contains("127.0.0.11") ? fireTv.getPin() : row.contains("127.0.0.14") ? sony.getPin() : row.contains("127.0.0.15") ? googleTv.getPin()
                : row.contains("127.0.0.16") ? appleTv.getPin() : null;
    }

    /**
     * The TV at the address in this text (a picked row) opens its on-screen keyboard, as when the
     * user selects a search field on it; false if the text names none.
     */
    public boolean openKeyboard(String row) throws IOException {
        if (row == null) {
            return false;
        } else if (row.contains("127.0.0.11")) {
            fireTv.openKeyboard();
        } else if (row.contains("127.0.0.12")) {
            roku.openKeyboard();
        } else if (row.contains("127.0.0.13")) {
            samsung.openKeyboard();
        } else if (row.contains("127.0.0.14")) {
            sony.setTextInput(true);
        } else if (row.contains("127.0.0.15")) {
            googleTv.pushCurrentApp("com.google.android.youtube.tv", "");
        } else if (row.contains("127.0.0.16")) {
            appleTv.pushKeyboard(4, "");
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        started.forEach(Runnable::run);
        responder.close();
        System.clearProperty(DiscoveryProvider.INTERVAL_PROPERTY);
    }
}
