package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import java.util.List;

// get: <query xmlns="smilegate.match.recommend"/>
// result: <query xmlns="smilegate.match.recommend"><item .../>...</query> (members not yet picked)
public class MegaRecommendPacket extends MegaQueryPacket {
    public MegaRecommendPacket() {
        super("smilegate.match.recommend");
    }

    public List<RosterModel> getRosterModels() {
        return rosterModels;
    }
}
