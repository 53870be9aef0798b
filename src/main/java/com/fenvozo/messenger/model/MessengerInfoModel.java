/*
 * Holds three values the server reports about itself: a host prefix for profile images, the
 * server's time and a room limit. The numeric fields read 0 until a reply sets them.
 */
package com.fenvozo.messenger.model;

// What the chat server tells about itself after login (smilegate.manager.info).
public class MessengerInfoModel {
    private String prefixProfileHost;
    private long serverTime;
    private int roomMax;

    public String getPrefixProfileHost() {
        return prefixProfileHost;
    }

    public void setPrefixProfileHost(String prefixProfileHost) {
        this.prefixProfileHost = prefixProfileHost;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public int getRoomMax() {
        return roomMax;
    }

    public void setRoomMax(int roomMax) {
        this.roomMax = roomMax;
    }
}
