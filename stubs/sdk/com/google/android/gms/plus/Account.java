// Stand-in for Google+ account calls (com.google.android.gms.plus.Account): clearing or revoking
// the signed-in account ends the client's session.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Account {
    public void clearDefaultAccount(GoogleApiClient client) {
        client.disconnect();
    }

    public void revokeAccessAndDisconnect(GoogleApiClient client) {
        client.disconnect();
    }
}
