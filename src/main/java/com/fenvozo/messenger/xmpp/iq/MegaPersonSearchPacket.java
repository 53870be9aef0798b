package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import java.util.List;

// get: <query xmlns="smilegate.search.person" keyword="K"/>
// result: <item .../> for every member whose number is K or whose nickname contains K
public class MegaPersonSearchPacket extends MegaQueryPacket {
    MegaPersonSearchPacket() {
        super("smilegate.search.person");
    }

    public MegaPersonSearchPacket(String keyword) {
        this();
        attributes.put("keyword", keyword);
    }

    public List<RosterModel> getRosterModels() {
        return rosterModels;
    }
}
