/*
 * SAX handler that turns channel elements into a list of ChannelInfo. startElement opens a new
 * channel, characters accumulates text, and endElement copies number and name text into the
 * current channel, then appends it when the channel closes. Tag names match case-insensitively on
 * qName, and text is reset at every tag boundary.
 */
package app.remote;

import com.connectsdk.core.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelListParser extends DefaultHandler {
    private final String CHANNEL_TAG = "channel";
    private ChannelInfo currentChannel;
    private final String NAME_TAG = "name";
    private final String NUMBER_TAG = "number";
    private List channels = new ArrayList();
    private String text;

    public List getChannels() {
        return this.channels;
    }

    public void characters(char[] ch, int start, int length) {
        this.text = this.text == null ? new String(ch, start, length) : this.text + new String(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase(CHANNEL_TAG)) {
            // The channel is appended even if no number or name element was seen, leaving those
            // fields unset.
            this.channels.add(this.currentChannel);
        } else if (qName.equalsIgnoreCase(NUMBER_TAG)) {
            // The same number text fills both the id and the number.
            this.currentChannel.setId(this.text);
            this.currentChannel.setNumber(this.text);
        } else if (qName.equalsIgnoreCase(NAME_TAG) && this.text != null) {
            // Tabs are stripped from the name; an empty name leaves it unset.
            this.currentChannel.setName(this.text.replace("\t", ""));
        }
        this.text = null;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        this.text = null;
        if (qName.equalsIgnoreCase(CHANNEL_TAG)) {
            this.currentChannel = new ChannelInfo();
        }
    }
}
