/*
 * Feeds hand-written XML bodies through the SAX handlers AppListParser, ChannelListParser and
 * ScreensaverParser and checks the objects they collect. Each handler is a DefaultHandler that
 * gathers its result while the document streams past. parse returns the same handler so its getter
 * can be read right after.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/** The Roku's XML answers (app list, active app, channel list) as RokuService hands them to the parsers. */
@RunWith(RobolectricTestRunner.class)
public class XmlParsersTest {

    /**
     * Parses the UTF-8 bytes of xml with a fresh SAX parser and hands back the handler it was
     * given, so the call can be chained into getApps, getChannels or getResult.
     */
    private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler;
    }

    @Test
    public void anAppWithoutIdOrAnEmptyChannelNameIsParsedPast() throws Exception {
        // an app without id is skipped, first or after another, and no other app is renamed or repeated
        List<AppInfo> apps = parse("<apps>\n<app>Home</app>\n<app id=\"12\" type=\"appl\">Netflix</app>\n"
                + "<app>Home</app>\n<app id=\"13\" type=\"appl\">Prime Video</app>\n</apps>", new AppListParser()).getApps();
        assertEquals(2, apps.size());
        assertEquals("12 Netflix", apps.get(0).getId() + " " + apps.get(0).getName());
        assertEquals("13 Prime Video", apps.get(1).getId() + " " + apps.get(1).getName());

        // An empty name element gives a channel whose name is null, not an empty string, and the
        // channel itself is still listed.
        List<ChannelInfo> channels = parse("<tv-channels>\n<channel><number>2.1</number><name></name></channel>\n"
                + "<channel><number>4.1</number><name>WNBC-HD</name></channel>\n</tv-channels>", new ChannelListParser()).getChannels();
        assertEquals(2, channels.size());
        assertNull(channels.get(0).getName());
        assertEquals("4.1 WNBC-HD", channels.get(1).getNumber() + " " + channels.get(1).getName());
    }

    @Test
    public void anEntityInAnActiveAppNameKeepsTheWholeName() throws Exception {
        // A SAX parser may deliver the text around &amp; in separate character calls, so the
        // handler must join them to keep the whole name.
        AppInfo app = parse("<active-app>\n<app id=\"14\" type=\"appl\">Barnes &amp; Noble</app>\n</active-app>",
                new ScreensaverParser()).getResult();
        assertEquals("14 Barnes & Noble", app.getId() + " " + app.getName());
        // With both an app and a screensaver under active-app, the result is the screensaver.
        AppInfo screensaver = parse("<active-app>\n<app id=\"12\" type=\"appl\">Netflix</app>\n"
                + "<screensaver id=\"55\" type=\"ssvr\">Sun &amp; Sea</screensaver>\n</active-app>", new ScreensaverParser()).getResult();
        assertEquals("55 Sun & Sea", screensaver.getId() + " " + screensaver.getName());
    }
}
