/*
 * Fixes the GroupRoomExtension namespace to the invitation notice; its Provider builds the full
 * member list from the item children of the incoming room element.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

// The account was invited: every member of the room (smilegate.manager.groupRoom.create).
public class GroupRoomInviteExtension extends GroupRoomExtension {
    public GroupRoomInviteExtension(List<RosterModel> members) {
        super("smilegate.manager.groupRoom.create", members);
    }

    /**
     * Gives back the list held by the extension, not a copy, so edits here also change toXML
     * output.
     */
    public List<RosterModel> getRosterModels() {
        return members;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Only parseItems moves the parser here, so it must end on the room element's closing
            // tag.
            return new GroupRoomInviteExtension(MegaQueryPacket.parseItems(parser));
        }
    }
}
