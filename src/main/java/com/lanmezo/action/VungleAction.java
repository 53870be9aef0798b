/*
 * Plays Vungle video ads on request from Unity and reports playback events back through
 * NativeManager. initalization stores the SDK singleton in a static field, initializes it and
 * attaches the listener built by createListener. show plays an ad only once that field is set, and
 * the activity lifecycle callbacks do nothing.
 */
package com.lanmezo.action;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.lanmezo.nativemanager.IActivityListener;
import com.lanmezo.nativemanager.NativeManager;
import com.unity3d.player.UnityPlayer;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleAction implements IActivityListener{
    private final String tag     = "VungleAction";
    private final String app_id  = "YOUR_VUNGLE_APP_ID";
    /**
     * Static, so it is shared by all instances and stays null until initalization runs;
     * getvunglePub exposes it.
     */
    private static  VunglePub vunglePub;
    private AdConfig overrideConfig;

    Thread th;
    Handler handler;
    private int requestCount = 0;

    public void initalization() {
        vunglePub = VunglePub.getInstance();
        vunglePub.init(UnityPlayer.currentActivity, app_id);
        vunglePub.setEventListeners(createListener());
        com.vungle.sdk.VunglePub.setAutoRotation(false);
    }

    public void show(){
            // On the first call this initializes and reports NonInitialization instead of playing,
            // so an ad plays only from the next call on.
            if(vunglePub == null) {
                initalization();
                NativeManager.getInstance().call("VungleAction.NonInitialization", "Initialization Fail");
            }
            else
                vunglePub.playAd();
    }

    private EventListener createListener() {
        return new EventListener() {
            @Override
            public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
                //비디오 시청이 끝남
                if (isCompletedView){
                    // Only fully watched views are reported from this method; a partial view sends
                    // nothing here.
                    NativeManager.getInstance().call("VungleAction.CompletView", "true");
                }
            }

            // EndVideo is sent with "true" whatever the value of wasSuccessfulView.
            @Override
            public void onAdEnd(boolean wasSuccessfulView) {
                //비디오 종료
                NativeManager.getInstance().call("VungleAction.EndVideo", "true");
            }

            @Override
            public void onAdStart() {
                //비디오 시작
            }

            @Override
            public void onAdUnavailable(String reason) {
                Log.w(tag, "onAdUnavailable: " + reason);
                // toString on a String returns the same text, so Unity receives the SDK's reason
                // unchanged.
                NativeManager.getInstance().call("VungleAction.FailVideo", reason.toString());
                //광고 로드 or show실패
            }

            @Override
            public void onAdPlayableChanged(boolean isReady) {
                //광고 로드 성공 유무
            }
        };
    }

    public static VunglePub getvunglePub() {
        return vunglePub;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
