/*
 * Sends an info query with no attributes and, on each getMessengerInfo call, turns the reply's
 * attributes into a new MessengerInfoModel.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.MessengerInfoModel;

// get: <query xmlns="smilegate.manager.info"/>
// result: <query xmlns="smilegate.manager.info" prefixProfileHost="http://host/profile" serverTime="EPOCH_MS" roomMax="31"/>
public class MegaManagerInfoPacket extends MegaQueryPacket {
    public MegaManagerInfoPacket() {
        super("smilegate.manager.info");
    }

    public MessengerInfoModel getMessengerInfo() {
        MessengerInfoModel info = new MessengerInfoModel();
        info.setPrefixProfileHost(attributes.get("prefixProfileHost"));
        String serverTime = attributes.get("serverTime");
        // A missing serverTime or roomMax becomes 0, and a non-numeric value in either throws
        // NumberFormatException. For example, roomMax="31" yields 31.
        info.setServerTime(serverTime == null ? 0 : Long.parseLong(serverTime));
        info.setRoomMax(getInt("roomMax"));
        return info;
    }
}
