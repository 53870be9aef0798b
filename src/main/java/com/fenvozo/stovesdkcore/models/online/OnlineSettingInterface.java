/*
 * Read-only view of the loaded settings, plus the callback through which loadSetting reports a
 * result code and message.
 */
package com.fenvozo.stovesdkcore.models.online;

import java.util.HashMap;

public interface OnlineSettingInterface {
    public String getMarketGameId();

    public String getLaunchingZone();

    public int getScreenOrientation();

    public HashMap<String, String> getConfigInfo();

    public boolean isLogging();

    public String getGameId();

    public interface OnOnlineSettingCallback {
        public void onComplete(int resultCode, String message);
    }
}
