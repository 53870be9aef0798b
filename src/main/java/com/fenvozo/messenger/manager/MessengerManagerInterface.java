/*
 * Declares what a messenger connection offers over Smack: connecting, logging in and
 * disconnecting, handling incoming packets, publishing presence, sending text, emoticon, receipt
 * and raw packets to single or group rooms, and creating packet collectors through which a caller
 * can wait for replies that match a filter.
 */
package com.fenvozo.messenger.manager;

import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.state.RoomType;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public interface MessengerManagerInterface {
    void connect();

    void login();

    void disConnect();

    void processMessage(Packet packet);

    void updateOnlinePresense(String platformName, String profileUrl, String statusMessage);

    void sendMessagePacket(String to, String textMsg, String unReadListString, RoomType roomType);

    void sendEmoticonPacket(String to, EmoticonItem emoticonItem, String unReadListString, RoomType roomType);

    void sendPacket(Packet packet, boolean isPresenceAvailable);

    void sendReceipt(String roomId, RoomType roomType, String packetId, String memberNo, long timeStamp, boolean isAll);

    PacketCollector createPacketCollector(PacketFilter packetFilter);

    void joinMember(String username, String access);
}
