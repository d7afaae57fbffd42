/*
 * Video outcome callback: either reward the player or report an error code.
 */
package com.jalmeria.game.listeners;

public interface OnVideoRewardListener {
    void rewardPlayer();
    void failedToLoad(int errorCode);
}
