/*
 * SAX handler that keeps the text of power-mode and is-tv elements, matched case-insensitively on
 * qName, for the two getters.
 */
package app.remote;

import org.xml.sax.helpers.DefaultHandler;

public class SystemInfoParser extends DefaultHandler {
    public final String IS_TV_TAG = "is-tv";
    public final String POWER_MODE_TAG = "power-mode";
    public String isTv;
    public String powerMode;
    public String text;

    public String getIsTv() {
        return this.isTv;
    }

    public String getPowerMode() {
        return this.powerMode;
    }

    public void characters(char[] ch, int start, int length) {
        // Each call replaces text rather than appending, so if the parser splits an element's text
        // only the last chunk is kept.
        this.text = new String(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase(POWER_MODE_TAG)) {
            this.powerMode = this.text;
        } else if (qName.equalsIgnoreCase(IS_TV_TAG)) {
            this.isTv = this.text;
        }
        this.text = null;
    }
}
