/*
 * Holds the signed-in account: the member number and access token, the game ids and the character
 * set by the game, and the profile, status and platform name. MessengerSDK builds it in
 * startMessengerService from stored account info and the online setting. It later keeps the token,
 * character and profile current through the setters.
 */
package com.fenvozo.messenger.model;

import com.fenvozo.messenger.Define;

public class AccountModel {
    /**
     * Null until set; getMemberNoAddress then yields "null@" followed by the host, because Java
     * string concatenation turns null into "null".
     */
    private String memberNo;
    private String accessToken;
    private String marketGameId;
    private String gameId;
    private String characterName;
    private String characterNo;
    private String profileUrl;
    private String statusMessage;
    private String platformName;

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    // The member's bare address on the chat server, e.g. "1234@" + host.
    public String getMemberNoAddress() {
        // Reads Define.CHAT_SERVER_HOST on every call, so the address follows whichever host
        // MessengerSDK.setLaunchingZone chose last.
        return memberNo + "@" + Define.CHAT_SERVER_HOST;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getMarketGameId() {
        return marketGameId;
    }

    public void setMarketGameId(String marketGameId) {
        this.marketGameId = marketGameId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getCharacterName() {
        return characterName;
    }

    public void setCharacterName(String characterName) {
        this.characterName = characterName;
    }

    public String getCharacterNo() {
        return characterNo;
    }

    public void setCharacterNo(String characterNo) {
        this.characterNo = characterNo;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }
}
