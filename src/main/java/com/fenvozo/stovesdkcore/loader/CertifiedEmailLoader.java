/*
 * Posts only market_game_id, with the access-token flag set, to the certified-email URL and parses
 * the reply as CertifiedEmailResult.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.CertifiedEmailResult;

public class CertifiedEmailLoader extends PlatformLoader<CertifiedEmailResult> {
    public CertifiedEmailLoader(Context context, OnLoadListener<CertifiedEmailResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_MEMBER_CERTIFIED_EMAIL, CertifiedEmailResult.class, true, onLoadListener);
    }
}
