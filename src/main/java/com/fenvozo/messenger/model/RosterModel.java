/*
 * Holds one member's data as the chat server sends it, plus the games the member played and the
 * members who picked them as a friend. The profile image is kept as a key: getProfileUrl builds a
 * full URL from it on every read, while getProfileUrlKey returns the key unchanged. isFriend walks
 * the relation list to tell whether a given member picked this one.
 */
package com.fenvozo.messenger.model;

import android.text.TextUtils;

import com.fenvozo.messenger.Define;

import java.util.ArrayList;
import java.util.List;

// A member as the chat server describes it (roster row, search result, room member).
public class RosterModel {
    private String memberNo;
    private String displayName;
    // Key relative to Define.PORFILE_IMAGE_HOST.
    private String profileUrl;
    private String statusMsg;
    // Subscription of the signed-in account towards this member: "none" blocked, "from"/"both" picked.
    private String subscription;
    /**
     * Null until setGameInfoList runs, unlike relationList, which starts as an empty list.
     */
    private List<GameInfo> gameInfoList;
    // Who picked this member as a friend, through which resource ("messenger", "fb", "contact").
    private List<Relation> relationList = new ArrayList<Relation>();

    public RosterModel() {
    }

    /**
     * Sets only the member number and display name; profile, status, subscription and game list
     * stay null.
     */
    public RosterModel(String memberNo, String nickName) {
        this.memberNo = memberNo;
        this.displayName = nickName;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getProfileUrl() {
        // TextUtils.isEmpty treats both null and "" as empty, so a member without a picture yields
        // null rather than the bare host. Any other key is appended to the host, so the key
        // "a/1.png" gives the host followed by "a/1.png".
        return TextUtils.isEmpty(profileUrl) ? null : Define.PORFILE_IMAGE_HOST + profileUrl;
    }

    public String getProfileUrlKey() {
        return profileUrl;
    }

    /**
     * Takes the key, not the full URL; storing a getProfileUrl result here would put the host in
     * twice on the next read.
     */
    public void setProfileUrl(String profileUrlKey) {
        this.profileUrl = profileUrlKey;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public List<GameInfo> getGameInfoList() {
        return gameInfoList;
    }

    public void setGameInfoList(List<GameInfo> gameInfoList) {
        this.gameInfoList = gameInfoList;
    }

    /**
     * Returns the list itself, not a copy, so a caller that changes it changes this model.
     */
    public List<Relation> getRelationList() {
        return relationList;
    }

    /**
     * A linear scan that returns true on the first relation whose memberNo equals the argument. It
     * returns false for an empty list, and a null argument never matches because
     * String.equals(null) is false.
     */
    public boolean isFriend(String memberNo) {
        for (Relation relation : relationList) {
            if (relation.getMemberNo().equals(memberNo)) return true;
        }
        return false;
    }

    // A game the member has played, with the character last used in it.
    public static class GameInfo {
        private String gameId;
        private String chrNick;
        private String chrNo;
        private long timestamp;

        /**
         * Immutable once constructed; the timestamp is stored as given, with no unit checked here.
         */
        public GameInfo(String gameId, String chrNick, String chrNo, long timestamp) {
            this.gameId = gameId;
            this.chrNick = chrNick;
            this.chrNo = chrNo;
            this.timestamp = timestamp;
        }

        public String getGameId() {
            return gameId;
        }

        public String getChrNick() {
            return chrNick;
        }

        public String getChrNo() {
            return chrNo;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    // memberNo picked the member through resourceId at timestamp.
    public static class Relation {
        private String memberNo;
        private String resourceId;
        private long timestamp;

        /**
         * Immutable once constructed; resourceId takes values like those MessengerSDK.resourceId
         * produces ("fb", "contact" or Define.RELATION_MESSENGER_ID).
         */
        public Relation(String memberNo, String resourceId, long timestamp) {
            this.memberNo = memberNo;
            this.resourceId = resourceId;
            this.timestamp = timestamp;
        }

        public String getMemberNo() {
            return memberNo;
        }

        public String getResourceId() {
            return resourceId;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
