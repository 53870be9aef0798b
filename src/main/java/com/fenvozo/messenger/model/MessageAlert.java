/*
 * Bundles one alert as the game's MessengerListener.onAlert receives it: its kind, the room and
 * room type, the member it came from, an unread total and an optional JSON object.
 * MessengerSDK.openQuickMessengerRoomWindow reads the room id and room type from it to open that
 * room.
 */
package com.fenvozo.messenger.model;

import com.fenvozo.messenger.state.MessageAlertType;
import com.fenvozo.messenger.state.RoomType;

import org.json.JSONObject;

public class MessageAlert {
    private MessageAlertType alertType;
    private String roomId;
    private RoomType roomType;
    private RosterModel fromRosterModel;
    /**
     * A primitive int, so it is 0 when no one sets it.
     */
    private int currentUnreadAllCount;
    private JSONObject helpResponse;

    public MessageAlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(MessageAlertType alertType) {
        this.alertType = alertType;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public RoomType getRoomType() {
        return roomType;
    }

    public void setRoomType(RoomType roomType) {
        this.roomType = roomType;
    }

    public RosterModel getFromRosterModel() {
        return fromRosterModel;
    }

    public void setFromRosterModel(RosterModel fromRosterModel) {
        this.fromRosterModel = fromRosterModel;
    }

    public int getCurrentUnreadAllCount() {
        return currentUnreadAllCount;
    }

    public void setCurrentUnreadAllCount(int currentUnreadAllCount) {
        this.currentUnreadAllCount = currentUnreadAllCount;
    }

    public JSONObject getHelpResponse() {
        return helpResponse;
    }

    public void setHelpResponse(JSONObject helpResponse) {
        this.helpResponse = helpResponse;
    }
}
