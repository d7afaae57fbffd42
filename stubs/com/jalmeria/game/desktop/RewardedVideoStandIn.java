package com.jalmeria.game.desktop;

import com.jalmeria.game.listeners.OnVideoRewardListener;
import com.jalmeria.game.listeners.VideoPopupListener;

/**
 * Stand-in for the rewarded-video ad service, which is not part of this project. It shows no
 * video: it answers as a video watched to its end would, or, when the game is started with
 * -Dvideo.error=N, as a video that could not load, with error code N.
 */
public class RewardedVideoStandIn implements VideoPopupListener {
    @Override
    public void showVideo(OnVideoRewardListener listener) {
        String error = System.getProperty("video.error");
        if (error == null) {
            listener.rewardPlayer();
        } else {
            listener.failedToLoad(Integer.parseInt(error));
        }
    }
}
