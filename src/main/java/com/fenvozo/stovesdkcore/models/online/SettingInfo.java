/*
 * Read-only holder of three sections, two typed and one string map; getters return the stored
 * objects themselves, so edits to the returned map stay in it.
 */
package com.fenvozo.stovesdkcore.models.online;

import java.util.HashMap;

/**
 * The online setting file sdkconfig.json.
 */
public class SettingInfo {
    private GameInfo GAME_INFO;
    private StoveInfo STOVE_INFO;
    private HashMap<String, String> CONFIG_INFO;

    public GameInfo getGAME_INFO() {
        return GAME_INFO;
    }

    public StoveInfo getSTOVE_INFO() {
        return STOVE_INFO;
    }

    public HashMap<String, String> getCONFIG_INFO() {
        return CONFIG_INFO;
    }
}
