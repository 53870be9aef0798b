/*
 * Carries an emoticon choice as three attributes. It is built from an EmoticonItem for sending,
 * serialized by toXML, and rebuilt from incoming XML by the nested Provider.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.state.EmoticonItemType;
import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// An emoticon message (empty body): <emoticon xmlns="smilegate.message.emoticon" categoryUid="C" uid="U" type="png|gif"/>
public class EmoticonExtension implements PacketExtension {
    private String categoryUid;
    private String uid;
    private String type;

    public EmoticonExtension(EmoticonItem item) {
        // A null item type becomes a null type value; otherwise the enum constant's name is used.
        this(item.getCategoryUid(), item.getUid(), item.getType() == null ? null : item.getType().name());
    }

    /**
     * Private, so only the item constructor and Provider use it. The Provider passes raw attribute
     * text, so a parsed type may be null or a string that names no EmoticonItemType.
     */
    private EmoticonExtension(String categoryUid, String uid, String type) {
        this.categoryUid = categoryUid;
        this.uid = uid;
        this.type = type;
    }

    public String getCategoryUid() {
        return categoryUid;
    }

    public String getUid() {
        return uid;
    }

    // A name of EmoticonItemType.
    public String getType() {
        return type;
    }

    @Override
    public String getElementName() {
        return "emoticon";
    }

    @Override
    public String getNamespace() {
        return "smilegate.message.emoticon";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<emoticon xmlns=\"smilegate.message.emoticon\"");
        MegaQueryPacket.appendAttribute(sb, "categoryUid", categoryUid);
        MegaQueryPacket.appendAttribute(sb, "uid", uid);
        // appendAttribute returns the builder, which lets the last attribute and the closing "/>"
        // chain in one expression.
        return MegaQueryPacket.appendAttribute(sb, "type", type).append("/>").toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            EmoticonExtension extension = new EmoticonExtension(parser.getAttributeValue(null, "categoryUid"),
                    parser.getAttributeValue(null, "uid"), parser.getAttributeValue(null, "type"));
            // The attributes are read while the parser is still on the start tag. Skipping then
            // leaves it at the element's end, where Smack expects a provider to stop.
            MegaQueryPacket.skipElement(parser);
            return extension;
        }
    }
}
