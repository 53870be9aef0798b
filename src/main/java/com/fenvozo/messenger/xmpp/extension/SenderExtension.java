/*
 * Holds a sender's member number and resource as two attributes of an empty sender element. Both
 * values are set once in the constructor, and toXML leaves out whichever of them is null. The
 * Provider reads both attributes from the start tag and then moves the parser to the end tag, so a
 * missing attribute comes back as null.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// Stamped by the server on group messages and receipts: who wrote it, from which resource.
// <sender xmlns="com.smilegate.sgp.groupMessage" memberNo="M" resource="RES"/>
public class SenderExtension implements PacketExtension {
    private String senderMemberNo;
    private String resource;

    public SenderExtension(String senderMemberNo, String resource) {
        this.senderMemberNo = senderMemberNo;
        this.resource = resource;
    }

    public String getSenderMemberNo() {
        return senderMemberNo;
    }

    public String getResource() {
        return resource;
    }

    @Override
    public String getElementName() {
        return "sender";
    }

    @Override
    public String getNamespace() {
        return "com.smilegate.sgp.groupMessage";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<sender xmlns=\"com.smilegate.sgp.groupMessage\"");
        MegaQueryPacket.appendAttribute(sb, "memberNo", senderMemberNo);
        return MegaQueryPacket.appendAttribute(sb, "resource", resource).append("/>").toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Both attributes are read before skipElement runs, because afterwards the parser sits
            // on the end tag, where the start tag's attributes can no longer be read.
            SenderExtension extension = new SenderExtension(parser.getAttributeValue(null, "memberNo"), parser.getAttributeValue(null, "resource"));
            MegaQueryPacket.skipElement(parser);
            return extension;
        }
    }
}
