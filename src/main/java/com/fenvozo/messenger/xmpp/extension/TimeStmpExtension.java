/*
 * Wraps one long as the text content of a messageTimestamp element, not as an attribute. toXML
 * writes the number in decimal and the Provider parses it back.
 */
package com.fenvozo.messenger.xmpp.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// Server time of a routed message: <messageTimestamp xmlns="com.smilegate.sgp.msgTimestamp">EPOCH_MS</messageTimestamp>
public class TimeStmpExtension implements PacketExtension {
    private long timeStamp;

    public TimeStmpExtension(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String getElementName() {
        return "messageTimestamp";
    }

    @Override
    public String getNamespace() {
        return "com.smilegate.sgp.msgTimestamp";
    }

    @Override
    public String toXML() {
        return "<messageTimestamp xmlns=\"com.smilegate.sgp.msgTimestamp\">" + timeStamp + "</messageTimestamp>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // nextText reads the text and leaves the parser on the end tag, so no skipElement is
            // needed. trim allows whitespace around the number, while empty or non-numeric text
            // throws NumberFormatException.
            return new TimeStmpExtension(Long.parseLong(parser.nextText().trim()));
        }
    }
}
