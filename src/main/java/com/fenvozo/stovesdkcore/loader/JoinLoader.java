/*
 * Sends a sign-up request. The constructor captures the join type, member id, password and user
 * info. join() adds the market game id, app version, device info, SMS flag, stored push id and
 * referrer, then posts the JoinEntity through StoveUrlRequest. onTask returns the parsed
 * JoinResult, or null after reporting 39001 through loadFail when anything throws.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.data.Stove;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.models.JoinEntity;
import com.fenvozo.stovesdkcore.models.JoinResult;
import com.fenvozo.stovesdkcore.models.UserInfo;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.network.StoveUrlRequest;
import com.fenvozo.stovesdkcore.utils.StoveLogger;
import com.fenvozo.stovesdkcore.utils.StoveUtils;

public class JoinLoader extends LoadTask<JoinResult>{
    private static final String TAG = "JoinLoader";

    private Context mContext;
    private int joinType;
    private String memberId;
    private String password;
    private UserInfo userInfo;

    /**
     * Arguments are stored as given, with no null or format checks, and reach the request
     * unchanged.
     */
    public JoinLoader(Context context, int _join_type, String _member_id, String _password, UserInfo _userInfo, OnLoadListener<JoinResult> onLoadListener) {
        super(onLoadListener);

        mContext = context;
        joinType = _join_type;
        memberId = _member_id;
        password = _password;
        userInfo = _userInfo;
    }

    @Override
    public JoinResult onTask() {
        JoinResult joinResult = null;
        try {
            joinResult = join();
        } catch (Exception e) {
            // Every exception gets the same 39001 code, whether it comes from the network or not.
            loadFail(39001, "Network Error.");
        }
        return joinResult;
    }

    private JoinResult join() {
        StoveLogger.d(TAG, "join()");

        JoinEntity joinEntity = new JoinEntity();
        joinEntity.setJoin_type(joinType);
        // This stays null until OnlineSetting has validated a config.
        joinEntity.setMarket_game_id(OnlineSetting.getInstance().getMarketGameId());
        joinEntity.setGame_version(StoveUtils.getAppVersion(mContext));
        joinEntity.setMember_id(memberId);
        joinEntity.setPassword(password);
        joinEntity.setUser_info(userInfo);

        joinEntity.setDevice_info(StoveUtils.getDeviceInfo(mContext));
        joinEntity.setSms_yn(Stove.getSmsYn());

        String pushId = StoveShare.getGCMRegID(mContext);
        if (!StoveUtils.isNull(pushId)) {
            joinEntity.setPush_id(pushId);
        } else {
            // When no push id is stored, an empty string is sent instead of null.
            joinEntity.setPush_id("");
        }

        // Of the three loaders, only this one sends a referrer; it is read from StoveShare when
        // the request is built.
        joinEntity.setReferrer(StoveShare.getReferrerInfo(mContext));

        StoveUrlRequest stoveUrlRequest = new StoveUrlRequest();
        return stoveUrlRequest.requestPost(mContext, StoveURL.STOVE_SERVER_API_AUTH_JOIN, joinEntity, JoinResult.class, false);
    }
}
