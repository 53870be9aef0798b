package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import java.util.List;

// get: <query xmlns="smilegate.manager.groupRoom.search" roomId="R"/>
// result: <query ... roomId="R"><item .../>...</query> (its members); no such room: error 404
public class MegaRoomSearchPacket extends MegaQueryPacket {
    MegaRoomSearchPacket() {
        super("smilegate.manager.groupRoom.search");
    }

    public MegaRoomSearchPacket(String roomId) {
        this();
        attributes.put("roomId", roomId);
    }

    public List<RosterModel> getRosterModels() {
        return rosterModels;
    }
}
