package com.fenvozo.messenger.xmpp.iq;

// get: <query xmlns="com.smilegate.search.roster.count" memberNo="M"/>
// result: <query ... memberNo="M" count="N"/> (how many members M picked)
public class MegaSearchRosterCountPacket extends MegaQueryPacket {
    MegaSearchRosterCountPacket() {
        super("com.smilegate.search.roster.count");
    }

    public MegaSearchRosterCountPacket(String memberNo) {
        this();
        attributes.put("memberNo", memberNo);
    }

    public int getCount() {
        return getInt("count");
    }
}
