// Stand-in for the Vungle publisher SDK's ad events (com.vungle.publisher.EventListener).
package com.vungle.publisher;

public interface EventListener {
    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

    void onAdEnd(boolean wasSuccessfulView);

    void onAdStart();

    void onAdUnavailable(String reason);

    void onAdPlayableChanged(boolean isReady);
}
