/*
 * Looks up one member by number and exposes the first item parsed from the reply.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

// get: <query xmlns="com.smilegate.search.singleRoster" memberNo="M"/>
// result: <query ... memberNo="M"><item .../></query>; unknown member: error 404 item-not-found
public class MegaSearchSingleRosterPacket extends MegaQueryPacket {
    MegaSearchSingleRosterPacket() {
        super("com.smilegate.search.singleRoster");
    }

    public MegaSearchSingleRosterPacket(String memberNo) {
        this();
        attributes.put("memberNo", memberNo);
    }

    public RosterModel getRosterModel() {
        // An empty item list, such as a reply with no item element, gives null instead of
        // throwing; any extra items are ignored.
        return rosterModels.isEmpty() ? null : rosterModels.get(0);
    }
}
