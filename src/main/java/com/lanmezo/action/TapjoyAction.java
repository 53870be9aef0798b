/*
 * Forwards user attributes, events and a content placement from string arguments to the Tapjoy
 * SDK. Numeric arguments arrive as text and are parsed here. placement passes this object as its
 * own listener, so content it requests is shown from onContentReady.
 */
package com.lanmezo.action;

import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

/**
 * Serves as the listener for its own placements: a ready placement is shown, a failed request is logged, and the
 * other placement callbacks do nothing.
 */
public class TapjoyAction implements TJPlacementListener {
    public void setUser(String id) {
        Tapjoy.setUserID(id);
    }

    public void setUserLevel(String lv) {
        // Integer.parseInt throws NumberFormatException for non-numeric text before Tapjoy is
        // called, and setUserFriends behaves the same way.
        Tapjoy.setUserLevel(Integer.parseInt(lv));
    }

    public void setUserFriends(String count) {
        Tapjoy.setUserFriendCount(Integer.parseInt(count));
    }

    public void trackEvent(String param) {
        Log.w("TapJoy", "In trackEvent");
        // Expects six pipe-separated fields, category|name|parameter1|parameter2|valueName|value;
        // "shop|open|a|b|coins|50" sends value 50. Splitting and parsing sit outside the try, so a
        // short string or a non-numeric value throws to the caller, and only exceptions from
        // Tapjoy.trackEvent are caught and logged.
        String [] data = param.split("\\|");

        String category = data[0];
        String name = data[1];
        String parameter1 = data[2];
        String parameter2 = data[3];
        String valueName =  data[4];
        long   value     = Long.valueOf(data[5]);

        try {
            Tapjoy.trackEvent(category, name, parameter1, parameter2, valueName, value);
        } catch (Exception e) {
            Log.e("TapJoy", "Tapjoy TrackEvent Exception Message : " + e.getMessage());
        }
    }

    public void placement(){
        // Each call creates a new placement under the fixed name "ID", and the outcome of
        // requestContent arrives later through the listener methods below.
        TJPlacement p = new TJPlacement(UnityPlayer.currentActivity, "ID", this);
        p.requestContent();
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {

    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        Log.e("TapjoyAction", "tapjoy placement fail");
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        // The content loads after requestContent returns, so it is shown once the SDK reports it ready.
        if(tjPlacement.isContentReady()){
            tjPlacement.showContent();
        }
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {

    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {

    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {

    }
}
