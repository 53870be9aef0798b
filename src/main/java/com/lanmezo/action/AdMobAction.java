/*
 * Loads an AdMob interstitial on the UI thread and shows it as soon as it loads. It reports the ad
 * opening, a load failure and the ad closing to the Unity side through NativeManager.
 */
package com.lanmezo.action;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanmezo.nativemanager.NativeManager;
import com.unity3d.player.UnityPlayer;

public class AdMobAction {
    /**
     * Reassigned on every show call; onAdLoaded reads this field rather than keeping its own ad
     * object.
     */
    private InterstitialAd interstitial;

    public void show() {
        Activity ctx = UnityPlayer.currentActivity;
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A new ad object and a new request are built on each call, so nothing carries
                // over between shows.
                interstitial = new InterstitialAd(UnityPlayer.currentActivity);
                interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                interstitial.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        interstitial.show();
                    }

                    @Override
                    public void onAdOpened() {
                        NativeManager.instance.call("ADMobAction.startAdmob", "true");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        NativeManager.instance.call("ADMobAction.watchFail", "true");
                    }

                    @Override
                    public void onAdClosed() {
                        // Closing is reported as watchSuccess, while a load failure is reported as
                        // watchFail.
                        NativeManager.instance.call("ADMobAction.watchSuccess", "true");
                    }
                });

                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        });
    }
}
