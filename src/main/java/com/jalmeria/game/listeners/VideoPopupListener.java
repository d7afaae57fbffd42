/*
 * Shows a video and reports the outcome through the passed reward listener.
 */
package com.jalmeria.game.listeners;

public interface VideoPopupListener {
    public void showVideo(OnVideoRewardListener listener);
}
