package app.remote;

import com.connectsdk.core.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects one AppInfo per app element, named from that element's text.
 */
public class AppListParser extends DefaultHandler {
    private final String APP_TAG = "app";
    public AppInfo currentApp;
    private final String TYPE_TAG = "type";
    public List apps = new ArrayList();
    private String text = null;

    /**
     * Returns the live list, not a copy.
     */
    public List getApps() {
        return this.apps;
    }

    public void characters(char[] ch, int start, int length) {
        this.text = this.text == null ? new String(ch, start, length) : this.text + new String(ch, start, length);
    }

    /**
     * Tags match on qName, ignoring case. Text is cleared at every start and end tag so it cannot
     * carry over to the next element.
     */
    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase(APP_TAG) && this.currentApp != null) {
            this.currentApp.setName(this.text);
            this.apps.add(this.currentApp);
        }
        this.text = null;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        this.text = null;
        // Only an app element with an id attribute starts a new AppInfo; one without is skipped.
        if (qName.equalsIgnoreCase(APP_TAG)) {
            final int idAttributeIndex = attributes.getIndex("id");
            this.currentApp = null;
            if (idAttributeIndex != -1) {
                this.currentApp = new AppInfo() {
                    {
                        setId(attributes.getValue(idAttributeIndex));
                        setType(attributes.getValue(TYPE_TAG));
                    }
                };
            }
        }
    }
}
