package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import java.util.List;

// get: <query xmlns="com.smilegate.search.roster" memberNo="M" pageSize="10" page="1"/> (page from 1)
// result: the same attributes and one <item .../> per member M picked, on that page
public class MegaSearchRosterFriendPacket extends MegaQueryPacket {
    MegaSearchRosterFriendPacket() {
        super("com.smilegate.search.roster");
    }

    public MegaSearchRosterFriendPacket(String memberNo, int pageSize, int page) {
        this();
        attributes.put("memberNo", memberNo);
        attributes.put("pageSize", String.valueOf(pageSize));
        attributes.put("page", String.valueOf(page));
    }

    public List<RosterModel> getRosterModels() {
        return rosterModels;
    }
}
