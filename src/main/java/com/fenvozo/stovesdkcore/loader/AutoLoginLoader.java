/*
 * Builds an auto-login request from a refresh token, the app version, the market game id, device
 * info, the SMS flag and the push id, then posts it through StoveUrlRequest and returns the parsed
 * AutoLoginResult. onTask does the work; if anything throws, it reports 39001 through loadFail and
 * returns null.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.AutoLoginEntity;
import com.fenvozo.stovesdkcore.models.AutoLoginResult;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.network.StoveUrlRequest;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

public class AutoLoginLoader extends LoadTask<AutoLoginResult>{
    private static final String TAG = "AutoLoginLoader";

    private Context mContext;
    private String mRefreshToken;

    /**
     * Without a token argument, only the refresh token saved in StoveShare can be sent.
     */
    public AutoLoginLoader(Context context, OnLoadListener<AutoLoginResult> onLoadListener) {
        super(onLoadListener);

        mContext = context;
    }

    public AutoLoginLoader(Context context, String _refresh_token, OnLoadListener<AutoLoginResult> onLoadListener) {
        super(onLoadListener);

        mContext = context;
        mRefreshToken = _refresh_token;
    }

    @Override
    public AutoLoginResult onTask() {
        AutoLoginResult autoLoginResult = null;
        try {
            autoLoginResult = autoLogin(mContext);
        } catch (Exception e) {
            // Catches every exception thrown while building or sending the request, not only
            // network ones, and reports each as 39001 "Network Error."; null is then returned.
            loadFail(39001, "Network Error.");
        }
        return autoLoginResult;
    }

    private AutoLoginResult autoLogin(Context context) {
        StoveLogger.d(TAG, "autoLogin()");

        AutoLoginEntity autoLoginEntity = new AutoLoginEntity();

        // Stored refresh token takes precedence over the one passed in
        String refreshToken = StoveShare.getLoginRefreshToken(context);
        if (!StoveUtils.isNull(refreshToken)) {
            autoLoginEntity.setRefresh_token(refreshToken);
        }
        else {
            // When there is neither a stored token nor a passed one, refresh_token is left unset
            // on the entity.
            if (mRefreshToken != null) {
                autoLoginEntity.setRefresh_token(mRefreshToken);
            }
        }

        autoLoginEntity.setGame_version(StoveUtils.getAppVersion(context));
        // This is null if OnlineSetting has not yet accepted a config, because getMarketGameId
        // returns null in that case.
        autoLoginEntity.setMarket_game_id(OnlineSetting.getInstance().getMarketGameId());
        autoLoginEntity.setDevice_info(StoveUtils.getDeviceInfo(context));
        autoLoginEntity.setSms_yn(Stove.getSmsYn());

        String pushId = StoveShare.getGCMRegID(context);
        if (!StoveUtils.isNull(pushId)) {
            autoLoginEntity.setPush_id(pushId);
        } else {
            // When no push id is stored, an empty string is sent instead of null.
            autoLoginEntity.setPush_id("");
        }

        StoveUrlRequest stoveUrlRequest = new StoveUrlRequest();
        // Posts to the auto-login endpoint with the constructor's context, the same object that
        // onTask passed into autoLogin.
        return stoveUrlRequest.requestPost(mContext, StoveURL.STOVE_SERVER_API_AUTH_AUTO_LOGIN, autoLoginEntity, AutoLoginResult.class, false);
    }
}
