/*
 * Models a receipt as one empty received element with an id, a member number, a timestamp and an
 * all-flag. The four values are fixed at construction and can only be read afterwards. toXML and
 * the nested Provider convert them to and from attributes, and the provider turns an absent
 * timestamp into 0 and an absent flag into false.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// Read receipt for message id (written by memberNo, sent at timestamp); isAll: every message up to it.
// <received xmlns="urn:xmpp:receipts" id="PACKET_ID" memberNo="M" timestamp="EPOCH_MS" isAll="true"/>
public class ReceiptExtension implements PacketExtension {
    private String packetId;
    private String memberNo;
    private long messageTimestamp;
    private boolean isAll;

    public ReceiptExtension(String packetId, String memberNo, long timeStamp, boolean isAll) {
        this.packetId = packetId;
        this.memberNo = memberNo;
        this.messageTimestamp = timeStamp;
        this.isAll = isAll;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public long getMessageTimestamp() {
        return messageTimestamp;
    }

    public boolean isAll() {
        return isAll;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<received xmlns=\"urn:xmpp:receipts\"");
        MegaQueryPacket.appendAttribute(sb, "id", packetId);
        MegaQueryPacket.appendAttribute(sb, "memberNo", memberNo);
        // The two primitives are always written, so timestamp and isAll appear even when they are
        // 0 or false. Only a null id or memberNo is left out.
        MegaQueryPacket.appendAttribute(sb, "timestamp", String.valueOf(messageTimestamp));
        return MegaQueryPacket.appendAttribute(sb, "isAll", String.valueOf(isAll)).append("/>").toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String timestamp = parser.getAttributeValue(null, "timestamp");
            ReceiptExtension extension = new ReceiptExtension(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "memberNo"),
                    timestamp == null ? 0 : Long.parseLong(timestamp), "true".equals(parser.getAttributeValue(null, "isAll")));
            MegaQueryPacket.skipElement(parser);
            return extension;
        }
    }
}
