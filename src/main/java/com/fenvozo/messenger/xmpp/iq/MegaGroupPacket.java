package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import org.jivesoftware.smack.packet.IQ;

import java.util.List;
import java.util.Map;

// get: <query xmlns="smilegate.manager.groupRoom" action="list"/>
//      -> <query ... action="list"><room roomId="R"><item .../>...</room>...</query> (rooms the account is in)
// set: <query ... action="create"><item memberNo="B"/>...</query> (the sender joins too)
//      <query ... action="invite" roomId="R"><item memberNo="C"/>...</query>
//      <query ... action="exit" roomId="R"/>
//      -> result with roomId and an <item/> per member now in the room; the server then sends room
//      messages: groupRoom.create (all members) on create, to the new members on invite;
//      groupRoom.add to the others on invite; groupRoom.del to the rest on exit.
public class MegaGroupPacket extends MegaQueryPacket {
    MegaGroupPacket() {
        super("smilegate.manager.groupRoom");
    }

    public MegaGroupPacket(String action, String roomId, List<String> memberNos) {
        this();
        setType("list".equals(action) ? IQ.Type.GET : IQ.Type.SET);
        attributes.put("action", action);
        if (roomId != null) attributes.put("roomId", roomId);
        if (memberNos != null) {
            for (String memberNo : memberNos) {
                rosterModels.add(new RosterModel(memberNo, null));
            }
        }
    }

    public String getRoomId() {
        return attributes.get("roomId");
    }

    public List<RosterModel> getRosterModels() {
        return rosterModels;
    }

    public Map<String, List<RosterModel>> getRooms() {
        return rooms;
    }
}
