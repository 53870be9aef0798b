/*
 * Carries a type and a content key for an attachment. It is serialized by toXML and rebuilt from
 * incoming XML by the nested Provider.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// An attached file: <file xmlns="smilegate.message.file" type="image|voice" content="CONTENT_KEY"/>
public class FileExtension implements PacketExtension {
    private String type;
    private String content;

    /**
     * Neither value is checked. A parsed extension holds whatever the attributes contained, or
     * null where one was absent.
     */
    public FileExtension(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String getElementName() {
        return "file";
    }

    @Override
    public String getNamespace() {
        return "smilegate.message.file";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<file xmlns=\"smilegate.message.file\"");
        MegaQueryPacket.appendAttribute(sb, "type", type);
        return MegaQueryPacket.appendAttribute(sb, "content", content).append("/>").toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            FileExtension extension = new FileExtension(parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "content"));
            // Reading happens on the start tag; the skip moves the parser to the element's end
            // before returning, as Smack expects of a provider.
            MegaQueryPacket.skipElement(parser);
            return extension;
        }
    }
}
