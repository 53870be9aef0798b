/*
 * Fixes the GroupRoomExtension namespace to the leave notice; its Provider builds the member list
 * from the item children of an incoming room element.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

// Members who left the room (smilegate.manager.groupRoom.del).
public class GroupRoomExitMemberExtension extends GroupRoomExtension {
    public GroupRoomExitMemberExtension(List<RosterModel> members) {
        super("smilegate.manager.groupRoom.del", members);
    }

    /**
     * Returns the list the extension holds, not a copy, so edits to it show up in toXML output.
     */
    public List<RosterModel> getMemberList() {
        return members;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // As no skip follows, the parser's final position is whatever parseItems leaves it at.
            return new GroupRoomExitMemberExtension(MegaQueryPacket.parseItems(parser));
        }
    }
}
