/*
 * Sends a credential login. The constructor keeps the login type, member id and password. onTask
 * passes them to login(), which adds the app version, market game id, device info, SMS flag and
 * push id to a LoginEntity and posts it through StoveUrlRequest. The parsed LoginResult is
 * returned, or null after loadFail(39001) when anything throws.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.LoginEntity;
import com.fenvozo.stovesdkcore.models.LoginResult;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.network.StoveUrlRequest;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

public class LoginLoader extends LoadTask<LoginResult>{
    private static final String TAG = "LoginLoader";

    private Context mContext;
    private int loginType;
    private String memberId;
    private String password;

    public LoginLoader(Context context, int _login_type, String _member_id, String _password, OnLoadListener<LoginResult> onLoadListener) {
        super(onLoadListener);

        mContext = context;
        loginType = _login_type;
        memberId = _member_id;
        password = _password;
    }

    @Override
    public LoginResult onTask() {
        LoginResult loginResult = null;
        try {
            // The fields are passed as arguments, and login's parameters shadow the fields of the
            // same names, so login uses only these values.
            loginResult = login(loginType, memberId, password);
        } catch (Exception e) {
            // Every exception, whatever its cause, maps to 39001.
            loadFail(39001, "Network Error.");
        }
        return loginResult;
    }

    private LoginResult login(int loginType, String memberId, String password) {
        StoveLogger.d(TAG, "login()");

        LoginEntity loginEntity = new LoginEntity();
        loginEntity.setGame_version(StoveUtils.getAppVersion(mContext));
        loginEntity.setMember_id(memberId);
        loginEntity.setPassword(password);
        loginEntity.setLogin_type(loginType);
        // This is null if OnlineSetting has not accepted a config yet.
        loginEntity.setMarket_game_id(OnlineSetting.getInstance().getMarketGameId());

        loginEntity.setDevice_info(StoveUtils.getDeviceInfo(mContext));
        loginEntity.setSms_yn(Stove.getSmsYn());

        String pushId = StoveShare.getGCMRegID(mContext);
        if (!StoveUtils.isNull(pushId)) {
            loginEntity.setPush_id(pushId);
        } else {
            // When no push id is stored, an empty string is sent rather than null.
            loginEntity.setPush_id("");
        }

        StoveUrlRequest stoveUrlRequest = new StoveUrlRequest();
        return stoveUrlRequest.requestPost(mContext, StoveURL.STOVE_SERVER_API_AUTH_LOGIN, loginEntity, LoginResult.class, false);
    }
}
