/*
 * Collects AppInfo objects while a SAX parser walks the app list. Tag names match
 * case-insensitively, and elements outside an app element are ignored.
 */
package sony;

import com.connectsdk.core.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the TV's DIAL app list: one AppInfo per app element, from its id and name
 * children. Id and name are never null (empty when the element lacks them).
 */
public class AppListHandler extends DefaultHandler {
    private final List<AppInfo> apps = new ArrayList<>();
    /**
     * Holds only the text since the latest start tag, so an id end tag sees just its own content.
     * Characters may arrive in several chunks, which is why they are appended.
     */
    private final StringBuilder text = new StringBuilder();
    private AppInfo currentApp;

    public List<AppInfo> getApps() {
        return apps;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("app")) {
            currentApp = new AppInfo("", "");
        }
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (currentApp == null) {
            return;
        }
        if (qName.equalsIgnoreCase("id")) {
            currentApp.setId(text.toString().trim());
        } else if (qName.equalsIgnoreCase("name")) {
            currentApp.setName(text.toString().trim());
        } else if (qName.equalsIgnoreCase("app")) {
            // An app is added only when its closing tag arrives, so a final app that is never
            // closed is dropped.
            apps.add(currentApp);
            currentApp = null;
        }
    }
}
