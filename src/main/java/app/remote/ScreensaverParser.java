/*
 * SAX handler that reads an app element and a screensaver element into separate AppInfo objects
 * and reports one of them. startElement creates each object from its attributes, characters
 * collects text, and endElement stores that text as the name. getResult prefers the screensaver
 * over the app.
 */
package app.remote;

import com.connectsdk.core.AppInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ScreensaverParser extends DefaultHandler {
    private final String APP_TAG = "app";
    private AppInfo appInfo;
    private final String SCREENSAVER_TAG = "screensaver";
    private AppInfo screensaverInfo;
    private String text;

    private boolean hasNoInfo() {
        return this.screensaverInfo == null && this.appInfo == null;
    }

    public AppInfo getResult() {
        AppInfo result;
        if (hasNoInfo()) {
            result = null;
        } else {
            // A non-null screensaverInfo wins even when appInfo was also filled; the hasNoInfo
            // check only spells out the both-null case.
            result = this.screensaverInfo != null ? this.screensaverInfo : this.appInfo;
        }
        return result;
    }

    public void characters(char[] ch, int start, int length) {
        this.text = this.text == null ? new String(ch, start, length) : this.text + new String(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase(APP_TAG)) {
            this.appInfo.setName(this.text);
            // An app element without an id attribute gets type ssvr, the same type every
            // screensaver is given.
            if (this.appInfo.getId() == null) {
                this.appInfo.setType("ssvr");
            }
        } else if (qName.equalsIgnoreCase(SCREENSAVER_TAG)) {
            this.screensaverInfo.setName(this.text);
        }
        this.text = null;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Text is cleared here and after every end tag, so a name holds only the text since the
        // nearest tag.
        this.text = null;
        if (qName.equalsIgnoreCase(APP_TAG)) {
            this.appInfo = new AppInfo();
            this.appInfo.setId(attributes.getValue("id"));
            this.appInfo.setType(attributes.getValue("type"));
        } else if (qName.equalsIgnoreCase(SCREENSAVER_TAG)) {
            this.screensaverInfo = new AppInfo();
            this.screensaverInfo.setId(attributes.getValue("id"));
            this.screensaverInfo.setType("ssvr");
        }
    }
}
