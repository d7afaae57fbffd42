/*
 * Tracks which of two screens is active and returns its Stage. Each screen is created, and its
 * initStage run, only the first time it is requested. The menu switches to play by calling
 * setActiveStage(2), which takes effect on the next getStage call. Both screens share one
 * AssetManager and one Preferences object.
 */
package com.jalmeria.game.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalmeria.game.listeners.VideoPopupListener;

public class StageManager {

    // 1 = menu stage, 2 = play stage
    private int activeStage;
    private MenuStage menuStage;
    private PlayStage playStage;
    private AssetManager assetManager;
    private VideoPopupListener videoPopupListener;
    private Preferences preferences;

    /**
     * Starts on the menu. Both stages share the "jalmeria" preferences.
     */
    public StageManager(AssetManager assetManager, VideoPopupListener videoPopupListener) {
        this.activeStage = 1;
        this.assetManager = assetManager;
        this.videoPopupListener = videoPopupListener;
        preferences = Gdx.app.getPreferences("jalmeria");
    }

    public void setActiveStage(int activeStage) {
        this.activeStage = activeStage;
    }

    public Stage getStage() {
        if (activeStage == 2 && playStage == null) {
            playStage = new PlayStage(assetManager, videoPopupListener, preferences);
            playStage.initStage();
        }

        if (activeStage == 1 && menuStage == null) {

            menuStage = new MenuStage(this, assetManager, preferences);
            menuStage.initStage();
        }

        // Only 1 and 2 are handled: 1 returns the menu and any other value returns the play stage,
        // which is created above only for 2.
        return (activeStage == 1 ? menuStage.getStage() : playStage.getStage());
    }

    public int getActiveStage() {
        return activeStage;
    }
}
