// Stand-in for the Facebook SDK's token tracker (com.facebook.AccessTokenTracker); the stand-in
// token never changes behind the code's back, so no change is reported.
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
