/*
 * Inflates fragment_ban, fills its three text views from the NoticeInfo parsed out of the message
 * JSON, and reports the login result when OK is pressed.
 */
package com.fenvozo.stovesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.models.NoticeInfo;
import com.fenvozo.stovesdkcore.utils.S;
import com.fenvozo.stovesdkcore.utils.StoveGson;

/**
 * A banned member's notice (content, reason, period). OK ends the login with 39004, on which the
 * game closes.
 */
public class BanFragment extends StoveCoreFragment {
    /**
     * The login request that the 39004 result is reported against.
     */
    private String requestId;
    private NoticeInfo noticeInfo;

    public BanFragment(String requestId, String message) {
        this.requestId = requestId;
        // Parsed once in the constructor; a null result leaves the layout's own texts in place.
        noticeInfo = StoveGson.gson.fromJson(message, NoticeInfo.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(S.getLayoutId(getActivity(), "fragment_ban"), container, false);
        if (noticeInfo != null) {
            ((TextView) v.findViewById(S.getIdsId(getActivity(), "tv_ban_member_content"))).setText(noticeInfo.getContent());
            ((TextView) v.findViewById(S.getIdsId(getActivity(), "tv_ban_member_reason"))).setText(noticeInfo.getReason());
            ((TextView) v.findViewById(S.getIdsId(getActivity(), "tv_ban_member_duration"))).setText(noticeInfo.getPeriod());
        }
        v.findViewById(S.getIdsId(getActivity(), "bt_ban_member_ok")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // notifyLogin from StoveCoreFragment carries the request id, code 39004 and a
                // fixed message, with null as the last argument.
                notifyLogin(getActivity(), requestId, 39004, "Banned member", null);
            }
        });
        return v;
    }
}
