/*
 * Plain holder for the game section of the downloaded settings. OnlineSetting reads it through
 * SettingInfo.getGAME_INFO and rejects the whole config unless the game id, launching zone and
 * market game id are non-empty, the zone is one of four names and the orientation is 0 to 2.
 */
package com.fenvozo.stovesdkcore.models.online;

public class GameInfo {
    private String STOVE_GAME_ID; // 스토브에서 부여한 게임ID
    private String STOVE_MARKET_GAME_ID; // 마켓별 게임ID
    private String STOVE_LAUNCHING_ZONE; // 서버 존(dev, qa, sandbox, live)을 바꾸기 위한 값
    /**
     * Being an int, it reads 0 when never set, which is a value OnlineSetting accepts.
     */
    private int STOVE_SCREEN_ORIENTATION; // 화면을 세로, 가로 , 자동으로 정해주는 값

    public String getSTOVE_GAME_ID() {
        return STOVE_GAME_ID;
    }

    public void setSTOVE_GAME_ID(String STOVE_GAME_ID) {
        this.STOVE_GAME_ID = STOVE_GAME_ID;
    }

    public String getSTOVE_MARKET_GAME_ID() {
        return STOVE_MARKET_GAME_ID;
    }

    public void setSTOVE_MARKET_GAME_ID(String marketGameId) {
        STOVE_MARKET_GAME_ID = marketGameId;
    }

    public String getSTOVE_LAUNCHING_ZONE() {
        return STOVE_LAUNCHING_ZONE;
    }

    public void setSTOVE_LAUNCHING_ZONE(String STOVE_LAUNCHING_ZONE) {
        this.STOVE_LAUNCHING_ZONE = STOVE_LAUNCHING_ZONE;
    }

    public int getSTOVE_SCREEN_ORIENTATION() {
        return STOVE_SCREEN_ORIENTATION;
    }

    public void setSTOVE_SCREEN_ORIENTATION(int STOVE_SCREEN_ORIENTATION) {
        this.STOVE_SCREEN_ORIENTATION = STOVE_SCREEN_ORIENTATION;
    }
}
