/*
 * Wraps a HelpMessageModel: toXML writes the model's fields as attributes of one empty element,
 * and the nested Provider reads them back into a new model. The type attribute comes from the
 * separate type field, not from the model, so a sender can choose it on its own. A parsed
 * extension gets the model's type in both places.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.HelpMessageModel;
import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// A game's help message; type is "none", "action", "message" or "response" (the answer).
// <help xmlns="smilegate.manager.help" type="T" gameId="" transactionKey="" receiverMemberNo=""
//  senderNicknameNo="" receiverNicknameNo="" title="" desc="" imageUrl="" link="" timeLimit="0" isAccept="true|false"/>
public class HelpExtension implements PacketExtension {
    private HelpMessageModel helpMessage;
    /**
     * Only this value is written as the type attribute; the model's own type is not serialized.
     */
    private String type;

    public HelpExtension(HelpMessageModel helpMessage, String type) {
        this.helpMessage = helpMessage;
        this.type = type;
    }

    public HelpMessageModel getHelpMessage() {
        return helpMessage;
    }

    @Override
    public String getElementName() {
        return "help";
    }

    @Override
    public String getNamespace() {
        return "smilegate.manager.help";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<help xmlns=\"smilegate.manager.help\"");
        MegaQueryPacket.appendAttribute(sb, "type", type);
        MegaQueryPacket.appendAttribute(sb, "gameId", helpMessage.getGameId());
        MegaQueryPacket.appendAttribute(sb, "transactionKey", helpMessage.getTransactionKey());
        MegaQueryPacket.appendAttribute(sb, "receiverMemberNo", helpMessage.getReceiverMemberNo());
        MegaQueryPacket.appendAttribute(sb, "senderNicknameNo", helpMessage.getSenderNicknameNO());
        MegaQueryPacket.appendAttribute(sb, "receiverNicknameNo", helpMessage.getReceiverNicknameNO());
        MegaQueryPacket.appendAttribute(sb, "title", helpMessage.getTitle());
        MegaQueryPacket.appendAttribute(sb, "desc", helpMessage.getDesc());
        MegaQueryPacket.appendAttribute(sb, "imageUrl", helpMessage.getImageUrl());
        MegaQueryPacket.appendAttribute(sb, "link", helpMessage.getLink());
        // Always written; on parsing, an absent value also becomes 0.
        MegaQueryPacket.appendAttribute(sb, "timeLimit", String.valueOf(helpMessage.getTimeLimit()));
        // Null means no answer yet, so the attribute is left out and parsing restores null;
        // otherwise toString gives "true" or "false".
        if (helpMessage.getIsAccept() != null) {
            MegaQueryPacket.appendAttribute(sb, "isAccept", helpMessage.getIsAccept().toString());
        }
        return sb.append("/>").toString();
    }

    // Smack calls it on <help>; MessageManager on a new parser at START_DOCUMENT, so it first moves to <help>.
    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // When the parser already sits on the help start tag, the loop body never runs.
            // Otherwise it steps through events until that tag, and a document without one makes
            // the provider return null instead of an extension.
            while (parser.getEventType() != XmlPullParser.START_TAG || !"help".equals(parser.getName())) {
                if (parser.next() == XmlPullParser.END_DOCUMENT) return null;
            }
            HelpMessageModel model = new HelpMessageModel();
            model.setType(parser.getAttributeValue(null, "type"));
            model.setGameId(parser.getAttributeValue(null, "gameId"));
            model.setTransactionKey(parser.getAttributeValue(null, "transactionKey"));
            model.setReceiverMemberNo(parser.getAttributeValue(null, "receiverMemberNo"));
            model.setSenderNicknameNO(parser.getAttributeValue(null, "senderNicknameNo"));
            model.setReceiverNicknameNO(parser.getAttributeValue(null, "receiverNicknameNo"));
            model.setTitle(parser.getAttributeValue(null, "title"));
            model.setDesc(parser.getAttributeValue(null, "desc"));
            model.setImageUrl(parser.getAttributeValue(null, "imageUrl"));
            model.setLink(parser.getAttributeValue(null, "link"));
            String timeLimit = parser.getAttributeValue(null, "timeLimit");
            // A value that is not a decimal long, such as "10s", makes Long.parseLong throw
            // NumberFormatException out of the provider.
            model.setTimeLimit(timeLimit == null ? 0 : Long.parseLong(timeLimit));
            String isAccept = parser.getAttributeValue(null, "isAccept");
            // Boolean.valueOf is true only for "true" in any letter case, so any other present
            // value becomes false.
            model.setIsAccept(isAccept == null ? null : Boolean.valueOf(isAccept));
            // Skipping leaves the parser at the element's end once every attribute has been read.
            MegaQueryPacket.skipElement(parser);
            // The parsed type goes both into the model and into the extension's type field, so
            // toXML on a parsed extension writes it back unchanged.
            return new HelpExtension(model, model.getType());
        }
    }
}
