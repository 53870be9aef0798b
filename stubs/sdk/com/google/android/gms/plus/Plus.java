// Stand-in for Google+ sign-in's entry point (com.google.android.gms.plus.Plus).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api<?> API = new Api<Object>();
    public static final Account AccountApi = new Account();
}
