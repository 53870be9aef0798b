/*
 * Shared base of the room notices. Each subclass supplies its namespace and member list, and toXML
 * writes one room element with that namespace around the members' items. Because the element name
 * is always "room", the notices differ only by namespace.
 */
package com.fenvozo.messenger.xmpp.extension;

import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.xmpp.iq.MegaQueryPacket;

import org.jivesoftware.smack.packet.PacketExtension;

import java.util.List;

// Room system message sent by the server from ROOMID@host: <room xmlns="NS"><item .../>...</room>
public abstract class GroupRoomExtension implements PacketExtension {
    private final String namespace;
    /**
     * Protected, so each subclass getter can return it directly.
     */
    protected final List<RosterModel> members;

    protected GroupRoomExtension(String namespace, List<RosterModel> members) {
        this.namespace = namespace;
        this.members = members;
    }

    @Override
    public String getElementName() {
        return "room";
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<room xmlns=\"").append(namespace).append("\">");
        // Items follow the opening tag in list order; an empty list gives an open and a close tag
        // with nothing between.
        return MegaQueryPacket.appendItems(sb, members).append("</room>").toString();
    }
}
