package com.fenvozo.stovesdk.fragment;

import com.fenvozo.stovesdkcore.models.AccountInfo;

import java.util.ArrayList;

/**
 * The start screen for a device with recent member accounts: one is picked and signed in with its
 * password, or another account is used.
 */
public class EasyLoginFragment extends StartFragment {
    public EasyLoginFragment(ArrayList<AccountInfo> accounts) {
        this.accounts = accounts;
    }
}
