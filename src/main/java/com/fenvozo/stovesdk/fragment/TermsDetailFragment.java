package com.fenvozo.stovesdk.fragment;

/**
 * One term's page under its title; canClose also offers closing the whole screen.
 */
public class TermsDetailFragment extends WebViewFragment {
    public TermsDetailFragment(String title, String url, boolean canClose) {
        super(title, url, canClose);
    }
}
