/*
 * Fetches an app-specific JSON config over HTTP, validates it, and serves its values process-wide
 * through one lazily created instance. loadSetting stores the context and starts an AsyncTask. Its
 * background step requests the config for the app's package and version, retries with a 0.0.0
 * version path on 403 or 404, parses the body with Gson into SettingInfo and hands it to
 * checkOnlineSettingValue. Outcomes reach the caller through onComplete on the background thread,
 * where code 0 means the config was accepted. The getters read the shared settingInfo field and
 * return fixed defaults while it is null.
 */
package com.fenvozo.stovesdkcore.models.online;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonSyntaxException;
import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.network.StoveHttpResponse;
import com.fenvozo.stovesdkcore.network.StoveUrlRequest;
import com.fenvozo.stovesdkcore.utils.StoveGson;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveToast;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

import java.util.HashMap;

public class OnlineSetting implements OnlineSettingInterface {

    private final String TAG = "OnlineSetting";

    /**
     * The first %s is the package name and the second is the app version from
     * StoveUtils.getAppVersion; for package a.b and version 1.2, the two path segments become a.b
     * and 1.2.
     */
    private String STOVE_CDN_URL = "https://static.cdn.example/sdkconfig/%s/%s/sdkconfig.json";
    /**
     * The same path with the version segment fixed to 0.0.0, so only the package name is
     * substituted; it is used when the versioned file answers 403 or 404.
     */
    private String STOVE_CDN_URL_RETRY = "https://static.cdn.example/sdkconfig/%s/0.0.0/sdkconfig.json";

    private static OnlineSetting instance;

    /**
     * Creates the shared instance on first call; the loaders read their market game id through it,
     * so all callers see the same settingInfo.
     */
    public static synchronized OnlineSetting getInstance() {
        if (instance == null) {
            synchronized (OnlineSetting.class) {
                if (instance == null) {
                    instance = new OnlineSetting();
                }
            }
        }
        return instance;
    }

    /**
     * Null until a downloaded config passes every check, and set back to null on parse or other
     * exceptions. Between parsing and checkOnlineSettingValue it briefly holds the unchecked
     * result.
     */
    private SettingInfo settingInfo;
    /**
     * Set by loadSetting and read by the background task, so it must be assigned before execute,
     * as loadSetting does.
     */
    private Context ctx;

    public OnlineSetting() {
    }

    /**
     * Returns at once, and the result arrives later through callback.onComplete. Calling it again
     * starts another independent download that overwrites ctx and settingInfo.
     */
    public void loadSetting(Context context, OnOnlineSettingCallback callback) {
        StoveLogger.i(TAG, "OnlineSetting Init");
        ctx = context;
        OnlineSettingLoader osl = new OnlineSettingLoader(callback);
        osl.execute();
    }

    public SettingInfo getSettingInfo() {
        return settingInfo;
    }

    /**
     * Reports only the first failed check, in this order, and calls onComplete(0) when all pass.
     * settingInfo is kept only when all pass, so getters fall back to defaults after a 39999 result.
     */
    private void checkOnlineSettingValue(SettingInfo _settingInfo, OnOnlineSettingCallback callback) {
        settingInfo = null;

        // GAME_INFO and STOVE_INFO are checked before any of their fields is read, so the getters
        // below can dereference them without null checks once a config is accepted.
        if (_settingInfo.getGAME_INFO() == null) {
            callback.onComplete(39999, "GAMEINFO is missing. check online setting.");
            return;
        }
        if (_settingInfo.getSTOVE_INFO() == null) {
            callback.onComplete(39999, "STOVE_INFO is missing. check online setting.");
            return;
        }

        if (StoveUtils.isNull(_settingInfo.getGAME_INFO().getSTOVE_GAME_ID())) {
            callback.onComplete(39999, "STOVE_GAME_ID is empty. check online setting.");
            return;
        }

        if (StoveUtils.isNull(_settingInfo.getGAME_INFO().getSTOVE_LAUNCHING_ZONE())) {
            callback.onComplete(39999, "STOVE_LAUNCHING_ZONE is empty. check online setting.");
            return;
        } else {
            String STOVE_LAUNCHING_ZONE = _settingInfo.getGAME_INFO().getSTOVE_LAUNCHING_ZONE();
            // The comparison ignores case, so "QA" passes here and getLaunchingZone later returns
            // "qa"; any other value, such as "prod", fails with 39999.
            if (!STOVE_LAUNCHING_ZONE.equalsIgnoreCase("dev") && !STOVE_LAUNCHING_ZONE.equalsIgnoreCase("qa") && !STOVE_LAUNCHING_ZONE.equalsIgnoreCase("sandbox") && !STOVE_LAUNCHING_ZONE.equalsIgnoreCase("live")) {
                callback.onComplete(39999, "STOVE_LAUNCHING_ZONE must set dev, qa, sandbox, live. check online setting.");
                return;
            }
        }

        if (StoveUtils.isNull(_settingInfo.getGAME_INFO().getSTOVE_MARKET_GAME_ID())) {
            callback.onComplete(39999, "STOVE_MARKET_GAME_ID is empty. check online setting.");
            return;
        }

        // Only 0, 1 or 2 are accepted; for example, 3 or -1 fails.
        if (_settingInfo.getGAME_INFO().getSTOVE_SCREEN_ORIENTATION() < 0 || _settingInfo.getGAME_INFO().getSTOVE_SCREEN_ORIENTATION() > 2) {
            callback.onComplete(39999, "STOVE_SCREEN_ORIENTATION must set 0(port), 1(land), 2(auto). check online setting.");
            return;
        }

        settingInfo = _settingInfo;
        callback.onComplete(0, "Success");
    }

    @Override
    public String getMarketGameId() {
        // Surrounding spaces are trimmed, so " 1234 " becomes "1234". Before a successful load
        // this returns null, and the loaders then put null in their requests.
        return settingInfo == null ? null : settingInfo.getGAME_INFO().getSTOVE_MARKET_GAME_ID().trim();
    }

    @Override
    public String getLaunchingZone() {
        // Defaults to "live" when no config is loaded; otherwise the value is lowercased, so it
        // matches one of the four zone names the check accepts.
        return settingInfo == null ? "live" : settingInfo.getGAME_INFO().getSTOVE_LAUNCHING_ZONE().toLowerCase();
    }

    @Override
    public int getScreenOrientation() {
        // Falls back to 2, the value the check's message calls auto.
        return settingInfo == null ? 2 : settingInfo.getGAME_INFO().getSTOVE_SCREEN_ORIENTATION();
    }

    @Override
    public HashMap<String, String> getConfigInfo() {
        // CONFIG_INFO is never checked, so this may be null even after a successful load.
        return settingInfo == null ? null : settingInfo.getCONFIG_INFO();
    }

    @Override
    public boolean isLogging() {
        // Reads STOVE_INFO without a null check; any config that passed the checks has it.
        return settingInfo == null ? false : settingInfo.getSTOVE_INFO().isSTOVE_IS_LOGGING();
    }

    @Override
    public String getGameId() {
        return settingInfo == null ? null : settingInfo.getGAME_INFO().getSTOVE_GAME_ID();
    }

    /**
     * Runs the download on AsyncTask's worker thread, so every callback call made here happens off
     * the main thread.
     */
    private class OnlineSettingLoader extends AsyncTask<Void, Void, Void> {
        private OnOnlineSettingCallback onlineSettingCallback;

        OnlineSettingLoader(OnOnlineSettingCallback callback) {
            onlineSettingCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            StoveUrlRequest stoveUrlRequest = new StoveUrlRequest();
            try {
                StoveHttpResponse stoveHttpResponse = stoveUrlRequest.sendGet(ctx, StoveURL.toServerUrl(ctx, String.format(STOVE_CDN_URL, ctx.getPackageName(), StoveUtils.getAppVersion(ctx))), false);
                StoveLogger.d(TAG, "Initialize-OnlineSetting ReturnCode : " + stoveHttpResponse.getReturnCode());

                // The body is parsed straight into the shared field and then validated;
                // checkOnlineSettingValue clears the field again unless every check passes.
                if (stoveHttpResponse.getReturnCode() == 200) {
                    settingInfo = StoveGson.gson.fromJson(stoveHttpResponse.getReturnMessage(), SettingInfo.class);
                    checkOnlineSettingValue(settingInfo, onlineSettingCallback);
                }
                else if(stoveHttpResponse.getReturnCode() == 403 || stoveHttpResponse.getReturnCode() == 404)
                {
                    // No config for this app version: fall back to the 0.0.0 config
                    stoveHttpResponse = stoveUrlRequest.sendGet(ctx, StoveURL.toServerUrl(ctx, String.format(STOVE_CDN_URL_RETRY, ctx.getPackageName())), false);
                    if(stoveHttpResponse.getReturnCode() == 200)
                    {
                        // Shows a developer toast noting the 0.0.0 fallback; after that, this
                        // branch parses and checks the body just as the 200 branch does.
                        StoveToast.showDevToast(ctx, "Initialize-OnlineSetting", stoveHttpResponse.getReturnCode(), " loaded 0.0.0");
                        settingInfo = StoveGson.gson.fromJson(stoveHttpResponse.getReturnMessage(), SettingInfo.class);
                        checkOnlineSettingValue(settingInfo, onlineSettingCallback);
                    }
                    else
                    {
                        // The code is fixed at 39999 and the HTTP status is prepended to the
                        // message, so status 500 with body "x" gives "500x".
                        onlineSettingCallback.onComplete(39999, stoveHttpResponse.getReturnCode() + stoveHttpResponse.getReturnMessage());
                    }
                }
                else {
                    // Any status other than 200, 403 or 404 is forwarded as is, for example 500
                    // together with the response message.
                    onlineSettingCallback.onComplete(stoveHttpResponse.getReturnCode(), stoveHttpResponse.getReturnMessage());
                }
            } catch (JsonSyntaxException e) {
                // Gson parse errors and any other exception end the same way: settingInfo is
                // cleared and 39999 is reported with the exception text.
                e.printStackTrace();
                settingInfo = null;
                onlineSettingCallback.onComplete(39999, e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                settingInfo = null;
                onlineSettingCallback.onComplete(39999, e.toString());
            }
            return null;
        }
    }
}
