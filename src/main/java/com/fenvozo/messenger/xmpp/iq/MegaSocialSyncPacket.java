package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;

// socialType is a resource id: "messenger", "fb" or "contact".
// get:  <query xmlns="smilegate.match.sync" action="count" socialType="fb"/> -> result adds count="N"
//       (members the account picked through that resource)
// set:  <query xmlns="smilegate.match.sync" action="add" socialType="messenger" memberNo="M"/> picks M
//       <query xmlns="smilegate.match.sync" action="remove" memberNo="M"/> unpicks M
//       -> result echoes the attributes; roster pushes follow. Unknown member: error 404.
public class MegaSocialSyncPacket extends MegaQueryPacket {
    MegaSocialSyncPacket() {
        super("smilegate.match.sync");
    }

    public MegaSocialSyncPacket(String action, String socialType, String memberNo) {
        this();
        setType("count".equals(action) ? IQ.Type.GET : IQ.Type.SET);
        attributes.put("action", action);
        if (socialType != null) attributes.put("socialType", socialType);
        if (memberNo != null) attributes.put("memberNo", memberNo);
    }

    public String getMemberNo() {
        return attributes.get("memberNo");
    }

    public int getCount() {
        return getInt("count");
    }
}
