/*
 * Starts JalmeRia in a fixed 480x800 portrait window, giving it a video listener that answers each
 * video request as rewarded, or as failed when the video.error property is set.
 */
package com.jalmeria.game.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.jalmeria.game.JalmeRia;

/**
 * Opens the game in a fixed-size portrait window.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("JalmeRia");
        config.setWindowedMode(480, 800);
        config.setResizable(false);
        new Lwjgl3Application(new JalmeRia(new RewardedVideoStandIn()), config);
    }
}
