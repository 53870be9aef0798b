/*
 * Carries up to six optional string fields on a presence as one empty info element whose
 * attributes hold the values. toXML writes each non-null field as an escaped attribute through
 * MegaQueryPacket.appendAttribute, in a fixed order, so an unset field is left out of the output.
 * The nested Provider does the reverse: it copies each attribute into a fresh instance, turning
 * absent attributes into null, then skips to the element's end tag. A parse followed by toXML
 * therefore writes back the same set of attributes.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// The messenger's fields on an available presence; unset ones are left out.
// <info xmlns="smilegate.presence.info" chrNick="" chrNo="" gameId="" platformName="" profileUrl="" statusMessage=""/>
public class PresenceInfoExtension implements PacketExtension {
    private String chrNick;
    private String chrNo;
    private String gameId;
    private String platformName;
    private String profileUrl;
    private String statusMessage;

    public String getChrNick() {
        return chrNick;
    }

    public void setChrNick(String chrNick) {
        this.chrNick = chrNick;
    }

    public String getChrNo() {
        return chrNo;
    }

    public void setChrNo(String chrNo) {
        this.chrNo = chrNo;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public String getElementName() {
        return "info";
    }

    @Override
    public String getNamespace() {
        return "smilegate.presence.info";
    }

    @Override
    public String toXML() {
        // The tag is opened by hand with the namespace inline, and getNamespace returns the same
        // string, so the two must change together.
        StringBuilder sb = new StringBuilder("<info xmlns=\"smilegate.presence.info\"");
        MegaQueryPacket.appendAttribute(sb, "chrNick", chrNick);
        MegaQueryPacket.appendAttribute(sb, "chrNo", chrNo);
        MegaQueryPacket.appendAttribute(sb, "gameId", gameId);
        MegaQueryPacket.appendAttribute(sb, "platformName", platformName);
        MegaQueryPacket.appendAttribute(sb, "profileUrl", profileUrl);
        // The element never has child content, so it ends with a self-closing slash. Example: with
        // only chrNick="A" and gameId="G" set, the output is <info xmlns="..." chrNick="A"
        // gameId="G"/>.
        return MegaQueryPacket.appendAttribute(sb, "statusMessage", statusMessage).append("/>").toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            PresenceInfoExtension info = new PresenceInfoExtension();
            info.setChrNick(parser.getAttributeValue(null, "chrNick"));
            info.setChrNo(parser.getAttributeValue(null, "chrNo"));
            info.setGameId(parser.getAttributeValue(null, "gameId"));
            info.setPlatformName(parser.getAttributeValue(null, "platformName"));
            info.setProfileUrl(parser.getAttributeValue(null, "profileUrl"));
            info.setStatusMessage(parser.getAttributeValue(null, "statusMessage"));
            // The attributes must be read while the parser is still on the start tag. skipElement
            // then moves it to the end tag, past any unexpected children, so the caller resumes
            // after this element.
            MegaQueryPacket.skipElement(parser);
            return info;
        }
    }
}
