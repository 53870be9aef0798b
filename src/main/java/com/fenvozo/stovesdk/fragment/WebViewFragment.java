package com.fenvozo.stovesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenvozo.stovesdkcore.fragment.StoveCoreFragment;
import com.fenvozo.stovesdkcore.utils.S;

/**
 * A web page under a navigation bar (back, next, refresh, home, close). The close button shows only
 * when canClose is set; back leaves the screen once the page history is used up.
 */
public class WebViewFragment extends StoveCoreFragment implements View.OnClickListener {
    private String title;
    private String url;
    private boolean canClose;
    private WebView webView;

    /**
     * type 5 is the customer inquiry page, whose address the SDK does not know: the page stays
     * blank.
     */
    public WebViewFragment(int type, boolean canClose) {
        this.canClose = canClose;
    }

    public WebViewFragment(String title, String url, boolean canClose) {
        this.title = title;
        this.url = url;
        this.canClose = canClose;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(S.getLayoutId(getActivity(), "fragment_webview"), container, false);
        ((TextView) v.findViewById(S.getIdsId(getActivity(), "webview_title"))).setText(title);
        webView = (WebView) v.findViewById(S.getIdsId(getActivity(), "webview"));
        webView.setWebViewClient(new WebViewClient());
        if (url != null)
            webView.loadUrl(url);
        for (String id : new String[]{"navi_btn_back", "navi_btn_next", "navi_btn_refresh", "navi_btn_home", "navi_btn_close"})
            v.findViewById(S.getIdsId(getActivity(), id)).setOnClickListener(this);
        v.findViewById(S.getIdsId(getActivity(), "navi_btn_close")).setVisibility(canClose ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onClick(View v) {
        String id = getResources().getResourceEntryName(v.getId());
        if (id.equals("navi_btn_back")) {
            if (webView.canGoBack())
                webView.goBack();
            else
                getActivity().onBackPressed();
        } else if (id.equals("navi_btn_next")) {
            webView.goForward();
        } else if (id.equals("navi_btn_refresh")) {
            webView.reload();
        } else if (id.equals("navi_btn_home") && url != null) {
            webView.loadUrl(url);
        } else if (id.equals("navi_btn_close")) {
            finish();
        }
    }
}
