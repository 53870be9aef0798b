package com.fenvozo.messenger.xmpp.iq;

// Server push (type set), not answered: <query xmlns="smilegate.manager.emoticonPack" action="get|delete" categoryUid="C"/>
public class MegaEmoticonPacket extends MegaQueryPacket {
    MegaEmoticonPacket() {
        super("smilegate.manager.emoticonPack");
    }

    public String getEmoticonType() {
        return attributes.get("action");
    }

    public String getCategoryUid() {
        return attributes.get("categoryUid");
    }
}
