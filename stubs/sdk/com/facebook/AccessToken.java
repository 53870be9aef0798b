// Stand-in for the Facebook SDK's access token (com.facebook.AccessToken): the current token is the
// one the last login set, holding the user and the permissions granted; it does not expire.
package com.facebook;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;
    public final String userId;
    public final String userName;
    public final Set<String> permissions;

    public AccessToken(String userId, String userName, Collection<String> permissions) {
        this.userId = userId;
        this.userName = userName;
        this.permissions = new LinkedHashSet<String>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** Tokens here do not expire, so there is nothing to refresh. */
    public static void refreshCurrentAccessTokenAsync() {
    }

    public boolean isExpired() {
        return false;
    }
}
