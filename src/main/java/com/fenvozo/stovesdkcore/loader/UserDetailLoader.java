/*
 * Fetches a member's profile with a plain GET instead of PlatformLoader's posted body. onTask
 * fills the URL template, sends the request and parses the answer text into UserDetailResult with
 * the shared Gson instance.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.UserDetailResult;
import com.fenvozo.stovesdkcore.models.online.OnlineSetting;
import com.fenvozo.stovesdkcore.network.StoveUrlRequest;
import com.fenvozo.stovesdkcore.utils.StoveGson;

/**
 * GETs a member's profile; the member and the market game are in the URL.
 */
public class UserDetailLoader extends LoadTask<UserDetailResult> {
    private Context mContext;
    private String memberNo;

    public UserDetailLoader(Context context, String _member_no, OnLoadListener<UserDetailResult> onLoadListener) {
        super(onLoadListener);

        mContext = context;
        memberNo = _member_no;
    }

    @Override
    public UserDetailResult onTask() {
        try {
            // The template's placeholders take the member number first and then the market game id
            // read from OnlineSetting at the time the task runs.
            String url = String.format(StoveURL.STOVE_SERVER_API_MEMBER_USER_DETAIL, memberNo, OnlineSetting.getInstance().getMarketGameId());
            return StoveGson.gson.fromJson(new StoveUrlRequest().sendGet(mContext, url, true).getReturnMessage(), UserDetailResult.class);
        } catch (Exception e) {
            // Any exception in building, sending or parsing is reported as code 39001 through
            // loadFail, and the task then returns null.
            loadFail(39001, "Network Error.");
            return null;
        }
    }
}
