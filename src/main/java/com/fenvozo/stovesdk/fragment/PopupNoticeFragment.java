/*
 * Reads its request id, mode and notice list from the host activity's intent and shows each notice
 * URL in a WebView. In list mode, each press of close records "don't show" for the current notice
 * when the box is ticked, then loads the next one. After the last notice, or at once in manual
 * mode, notifyLaunchUI reports success and the activity finishes.
 */
package com.fenvozo.stovesdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.fenvozo.stovesdkcore.core.StoveNotifier;
import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.models.LaunchUIModel;
import com.fenvozo.stovesdkcore.models.NoticeListInfo;
import com.fenvozo.stovesdkcore.utils.S;

import java.util.ArrayList;

/**
 * LAUNCHUI popup notices: the notice_list one page after another (ui 8), or the one noticeUrl
 * (ui 9). The game gets a LaunchUIModel when the last page is closed.
 */
public class PopupNoticeFragment extends StoveCoreFragment {
    private String requestId;
    private boolean isManual;
    private ArrayList<NoticeListInfo> noticeList;
    /**
     * Position in noticeList of the notice on screen.
     */
    private int index;

    private WebView webView;
    private CheckBox checkBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        requestId = intent.getStringExtra("palmple_requestid");
        // Only the exact string "true" turns on manual mode; a missing extra means list mode.
        isManual = "true".equals(intent.getStringExtra("isManual"));
        noticeList = intent.getParcelableArrayListExtra("notice_list");

        View v = inflater.inflate(S.getLayoutId(getActivity(), "fragment_popupnotice"), container, false);
        webView = (WebView) v.findViewById(S.getIdsId(getActivity(), "activity_popupnotice_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        checkBox = (CheckBox) v.findViewById(S.getIdsId(getActivity(), "activity_popupnotice_checkbox"));

        // A manual notice has no seq to hide by, so it has no "don't show today".
        View checkBoxArea = v.findViewById(S.getIdsId(getActivity(), "activity_popupnotice_checkbox_area"));
        checkBoxArea.setVisibility(isManual ? View.GONE : View.VISIBLE);
        // The whole area toggles the box, not only the box itself.
        checkBoxArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBox.toggle();
            }
        });
        v.findViewById(S.getIdsId(getActivity(), "activity_popupnotice_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // List mode starts at the first notice, so notice_list must hold at least one entry.
        webView.loadUrl(isManual ? intent.getStringExtra("noticeUrl") : noticeList.get(0).getNotice_url());
        return v;
    }

    private void close() {
        if (!isManual) {
            if (checkBox.isChecked())
                StoveShare.setPopupNoticeHide(getActivity(), noticeList.get(index).getNotice_seq());
            // With three notices, the first two closes move index from 0 to 1 and from 1 to 2. The
            // third makes it 3, equal to the size, so the flow falls through to notify.
            if (++index < noticeList.size()) {
                // Each notice starts unticked, so a tick is never carried over to the next seq.
                checkBox.setChecked(false);
                webView.loadUrl(noticeList.get(index).getNotice_url());
                return;
            }
        }
        StoveNotifier.notifyLaunchUI(new LaunchUIModel(requestId, 0, "Success", isManual ? 9 : 8));
        finish();
    }
}
