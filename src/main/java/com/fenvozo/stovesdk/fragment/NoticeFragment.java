/*
 * Shows a login notice parsed from a JSON message and ends the waiting login request when its
 * button is pressed.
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
 * A notice shown at login. Notice code 1 lets the login go on after OK; any other code ends it
 * as a ban does.
 */
public class NoticeFragment extends StoveCoreFragment {
    private String requestId;
    private NoticeInfo noticeInfo;

    public NoticeFragment(String requestId, String message) {
        this.requestId = requestId;
        // The message is parsed once here, and the title, content and code all come from this
        // object.
        noticeInfo = StoveGson.gson.fromJson(message, NoticeInfo.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(S.getLayoutId(getActivity(), "fragment_notice"), container, false);
        ((TextView) v.findViewById(S.getIdsId(getActivity(), "tv_notice_title"))).setText(noticeInfo.getTitle());
        ((TextView) v.findViewById(S.getIdsId(getActivity(), "tv_notice_content"))).setText(noticeInfo.getContent());
        v.findViewById(S.getIdsId(getActivity(), "bt_notice_notice")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 1 resumes the login for requestId. Any other code reports failure 39004 to
                // that request, with the notice content as the message.
                if (noticeInfo.getNotice_code() == 1)
                    continueLogin(getActivity(), requestId);
                else
                    notifyLogin(getActivity(), requestId, 39004, noticeInfo.getContent(), null);
            }
        });
        return v;
    }
}
