/*
 * Defines a stateless marker element: toXML always writes the same empty tag. The Provider ignores
 * any attributes or children, skipping to the end tag before it returns a new instance. Only the
 * element's presence on a packet carries meaning, so every instance is the same as any other for
 * the caller.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// Marks a message as a search message: <searchGroupMessage xmlns="smilegate.search.groupMessage.result"/>
public class SearchGroupMessageExtension implements PacketExtension {
    @Override
    public String getElementName() {
        return "searchGroupMessage";
    }

    @Override
    public String getNamespace() {
        return "smilegate.search.groupMessage.result";
    }

    @Override
    public String toXML() {
        return "<searchGroupMessage xmlns=\"smilegate.search.groupMessage.result\"/>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MegaQueryPacket.skipElement(parser);
            return new SearchGroupMessageExtension();
        }
    }
}
