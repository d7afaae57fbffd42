/*
 * Builds the main menu scene: background and logo, a Play button, an Unlocks button, and an
 * unlockable list created on demand. initStage runs once after construction. It blocks until the
 * menu assets are loaded, starts looping music and adds the actors. It then queues the rest of the
 * game's textures, sounds and fonts, which stream in while the menu is shown. Both buttons draw
 * and accept taps only after AssetManager.update() reports the whole queue done; until then an
 * animated "Loading" text shows. Play switches StageManager to stage 2, and Unlocks opens the
 * list, which reads and writes points and unlocked ids in the shared Preferences.
 */
package com.jalmeria.game.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalmeria.game.actors.UnlockableList;
import com.jalmeria.game.constants.PickableType;
import com.jalmeria.game.constants.TextColors;
import com.jalmeria.game.constants.TexturePicker;
import com.jalmeria.game.listeners.OnActionListener;

import java.util.ArrayList;

public class MenuStage {

    private Stage stage;
    private int screenWidth, screenHeight;
    /**
     * Used by the Play button to switch to the play stage.
     */
    private StageManager stageManager;
    private AssetManager assetManager;
    /**
     * Shared store for "level", "totalPoints" and the semicolon-separated "unlocked" ids.
     */
    Preferences prefs;
    /**
     * Null until the first Unlocks tap, then reused for every later opening.
     */
    UnlockableList list;

    public MenuStage(StageManager stageManager, AssetManager assetManager, Preferences prefs) {
        this.stageManager = stageManager;
        this.assetManager = assetManager;
        stage = new Stage();
        // Screen size is read once here; all layout in initStage uses these values.
        screenHeight = Gdx.graphics.getHeight();
        screenWidth = Gdx.graphics.getWidth();
        this.prefs = prefs;
    }

    public Stage getStage() {
        return stage;
    }

    public void initStage() {
        // Only what the menu itself draws is queued before the blocking finishLoading below;
        // everything else is queued at the end.
        assetManager.load("sounds/click.mp3", Sound.class);
        assetManager.load("sounds/music.wav", Music.class);
        assetManager.load("game_bg.png", Texture.class);
        assetManager.load("game_logo.png", Texture.class);
        assetManager.load("btn_play.png", Texture.class);
        assetManager.load("btn_unlocks.png", Texture.class);
        assetManager.load("unlock_bg.png", Texture.class);

        FreetypeFontLoader.FreeTypeFontLoaderParameter loadingFontParam = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        loadingFontParam.fontFileName = "fonts/wendy.ttf";
        loadingFontParam.fontParameters = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Size is 7% of screen height, e.g. 1920 pixels high gives 134. The key "loadingFont.ttf"
        // only names the asset; the glyphs come from fontFileName.
        loadingFontParam.fontParameters.size = (int) (Gdx.graphics.getHeight() * 0.07f);
        loadingFontParam.fontParameters.color = Color.WHITE;
        loadingFontParam.fontParameters.borderColor = Color.BLACK;
        loadingFontParam.fontParameters.borderWidth = 5;
        assetManager.load("loadingFont.ttf", BitmapFont.class, loadingFontParam);


        // Blocks until the assets above are ready, so the get calls that follow find them loaded.
        assetManager.finishLoading();

        Music music = assetManager.get("sounds/music.wav", Music.class);
        music.setVolume(0.5f);
        music.setLooping(true);
        // Started once here at half volume and looped.
        music.play();

        final Texture bgTexture = assetManager.get("game_bg.png", Texture.class);
        // The background is scaled to full screen height at its own aspect ratio. Example: a
        // 1080x1920 texture on a 1080x2400 screen gives width 1350 and margin 135. It is then
        // drawn from x = -135, so its middle lines up with the screen's. A narrower image gives a
        // negative margin and sits centered.
        final float bgRatio = (float) bgTexture.getWidth() / bgTexture.getHeight();
        final float bgHeight = screenHeight;
        final float bgWidth = bgHeight * bgRatio;
        final float bgLeftMargin = (bgWidth - screenWidth) * 0.5f; // when game graphics are bigger than the screen


        final Texture logo = assetManager.get("game_logo.png", Texture.class);
        final float logoRatio = (float) logo.getWidth() / logo.getHeight();
        // The logo spans the full screen width, so logoX works out to 0 and its height follows the
        // texture ratio. Its bottom edge sits at 60% of screen height.
        final float logoWidth = screenWidth;
        final float logoHeight =  logoWidth / logoRatio;
        final float logoX = (screenWidth - logoWidth) * 0.5f;
        final float logoY = screenHeight * 0.60f;

        // Draws only and has no bounds. It is added first so the buttons are drawn over it.
        Actor bg = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                // background image
                // for wide screens put the margin to negative number, position matches the middle of picture
                batch.draw(bgTexture, -bgLeftMargin, 0, bgWidth, bgHeight);
                batch.draw(logo, logoX, logoY, logoWidth, logoHeight);

            }
        };
        stage.addActor(bg);

        final Texture btnStartTexture = assetManager.get("btn_play.png", Texture.class);
        final float bsRatio = (float) btnStartTexture.getWidth() / btnStartTexture.getHeight();
        // The button is 60% of screen width and centered, e.g. width 1080 gives 648 wide at x 216.
        // Its bottom sits at 40% of screen height.
        final float bsWidth = screenWidth * 0.6f;
        final float bsHeight = bsWidth / bsRatio;
        final float bsY = screenHeight * 0.4f;
        final float bsX = (screenWidth - bsWidth) * 0.5f;


        final BitmapFont loadFont = assetManager.get("loadingFont.ttf", BitmapFont.class);
        loadFont.getData().markupEnabled = true;

        final Actor btnStart = new Actor() {

            // Frame time accumulated toward the next dot step.
            float seconds = 0;
            String dots = ".";

            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    // update() advances loading by one step per call and is true only once every
                    // queued asset, including those queued at the end of initStage, is done.
                    // Calling it each frame here is what drives the background loading.
                    if (assetManager.update()) {
                        batch.draw(btnStartTexture, getX(), getY(), getWidth(), getHeight());
                        // smallFontBordered is queued last in initStage and fetched only after
                        // update() returns true, so it is loaded by now. Markup is enabled so the
                        // color tag is parsed rather than printed.
                        assetManager.get("smallFontBordered.ttf", BitmapFont.class).getData().markupEnabled = true;
                        // The level text is centered across the full screen width (align 1), just
                        // above the button at 1.2 times its height. The level defaults to 1 when
                        // none is saved.
                        assetManager.get("smallFontBordered.ttf", BitmapFont.class).draw(batch,
                                TextColors.getColored("Level Reached: " + prefs.getInteger("level", 1), TextColors.WHITE), 0,
                                getY() + getHeight() * 1.20f, screenWidth, 1, true);

                    } else {
                        // Until loading finishes, "Loading" is centered within the button's width
                        // at its top edge.
                        loadFont.draw(batch, "Loading" + dots, getX(), getY() + getHeight(), getWidth(), 1, true);
                    }
                }
            }

            @Override
            public void act(float delta) {
                super.act(delta);
                seconds += delta;

                // Every half second the dots change: "." becomes "..", then "...", then "....".
                // Only at length 4 does it reset to ".", giving a four-step cycle of about two
                // seconds.
                if(seconds > 0.5f) {
                    seconds = 0;
                    if(dots.length() > 3) {
                        dots = ".";
                    } else {
                        dots = dots + ".";
                    }
                }
            }
        };


        // These bounds give the actor a hit area for touches and the rectangle that draw uses.
        btnStart.setBounds(bsX, bsY, bsWidth, bsHeight);
        btnStart.addListener(new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                // Taps made before loading completes are consumed but do nothing.
                if (assetManager.update()) {
                    assetManager.get("sounds/click.mp3", Sound.class).play();
                    assetManager.finishLoading();

                    // 2 selects the play stage; StageManager builds it on its next getStage call.
                    stageManager.setActiveStage(2);
                }
                return true;
            }

        });
        stage.addActor(btnStart);

        // Nothing is drawn until loading is done; the Loading text comes from the Play button
        // only.
        final Texture btnUnlocksTexture = assetManager.get("btn_unlocks.png", Texture.class);

        final Actor btnUnlocks = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    if (assetManager.update()) {
                        batch.draw(btnUnlocksTexture, getX(), getY(), getWidth(), getHeight());
                    }
                }
            }
        };

        // Same size as Play, one button height plus a 20% gap below it, e.g. bsHeight 200 gives y
        // = bsY - 240.
        btnUnlocks.setBounds(bsX, bsY - 1.2f * bsHeight, bsWidth, bsHeight);
        btnUnlocks.addListener(new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                if (assetManager.update()) {
                    assetManager.get("sounds/click.mp3", Sound.class).play();

                    // The first callback closes the list and shows both buttons again; the second
                    // saves an unlock.
                    if (list == null) {
                        list = new UnlockableList(assetManager, stage, 6, PickableType.ORANGE, screenHeight * 0.43f, new OnActionListener() {
                            @Override
                            public void action() {
                                btnUnlocks.setVisible(true);
                                btnStart.setVisible(true);
                                list.showList(false);
                            }

                            @Override
                            public void action(int data) {
                                // does nothing
                            }
                        }, new OnActionListener() {
                            @Override
                            public void action() {
                                // does nothing
                            }

                            @Override
                            public void action(int data) {
                                // Saves the list's current points, then appends the new id with a
                                // semicolon. Example: nothing saved, then 3, gives "3"; unlocking
                                // 7 next gives "3;7".
                                prefs.putInteger("totalPoints", list.getTotalPointsAmount());

                                String unlocked = prefs.getString("unlocked", null);
                                if(unlocked == null) {
                                    unlocked = "" + data;
                                } else {
                                    unlocked = unlocked + ";" + data;
                                }
                                prefs.putString("unlocked", unlocked);

                                // Writes the changes to persistent storage; without flush they are
                                // kept only in memory.
                                prefs.flush();
                            }
                        });
                    }
                    // Each opening reloads points (default 0) and unlocked ids from the saved
                    // values.
                    list.setTotalPointsAmount(prefs.getInteger("totalPoints", 0));

                    String unlocked = prefs.getString("unlocked", null);
                    if(unlocked != null) {
                        // Example: "3;7" becomes [3, 7]. Integer.parseInt throws on any part that
                        // is not a number.
                        String[] parts = unlocked.split(";");
                        ArrayList<Integer> unlockedArray = new ArrayList<Integer>();
                        for(String item : parts) {
                            unlockedArray.add(Integer.parseInt(item));
                        }

                        list.setUnlocked(unlockedArray);
                    }else {
                        // With nothing saved, any unlock marks left on the reused list are
                        // cleared.
                        list.clearUnlocked();
                    }
                    list.showList(true);
                    // Hidden actors neither draw nor receive touches; the close callback above
                    // makes them visible again.
                    btnUnlocks.setVisible(false);
                    btnStart.setVisible(false);
                }
                return true;
            }

        });
        stage.addActor(btnUnlocks);

        // These are queued without waiting. They load through the update() calls in the buttons'
        // draw and touch code, so the first true result also covers them.
        assetManager.load("sounds/pop.mp3", Sound.class);
        assetManager.load("btn_more.png", Texture.class);
        assetManager.load("btn_cancel.png", Texture.class);
        assetManager.load("btn_peek.png", Texture.class);
        assetManager.load("video_icon.png", Texture.class);
        assetManager.load("line.png", Texture.class);
        assetManager.load("cart.png", Texture.class);
        assetManager.load("btn_start.png", Texture.class);
        assetManager.load("btn_continue.png", Texture.class);
        assetManager.load("btn_retry.png", Texture.class);
        assetManager.load("get_me_these.png", Texture.class);
        assetManager.load("end_graphic_good.png", Texture.class);
        assetManager.load("end_graphic_bad.png", Texture.class);
        assetManager.load("star.png", Texture.class);
        assetManager.load("star_blank.png", Texture.class);
        assetManager.load("unknown_item.png", Texture.class);
        assetManager.load("btn_unlock.png", Texture.class);
        assetManager.load("btn_start_over.png", Texture.class);
        assetManager.load("drawer.png", Texture.class);
        assetManager.load("sounds/level_win_sound.wav", Sound.class);
        assetManager.load("sounds/level_lose.wav", Sound.class);

        // Queues one texture for every code from 1 to 16 inclusive, which relies on the codes
        // being contiguous.
        for(int i = PickableType.TOMATO; i <= PickableType.TURNIP2; ++i) {
            assetManager.load(TexturePicker.getTextureForPickable(i), Texture.class);
        }

        // Font sizes scale with screen height: totals 10%, products 3%, points 20%, heading 12%,
        // small 2.5%. On a 1920 pixel screen that gives 192, 57, 384, 230 and 48.
        FreetypeFontLoader.FreeTypeFontLoaderParameter totalsFontParam = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        totalsFontParam.fontFileName = "fonts/wendy.ttf";
        totalsFontParam.fontParameters = new FreeTypeFontGenerator.FreeTypeFontParameter();
        totalsFontParam.fontParameters.size = (int) (Gdx.graphics.getHeight() * 0.1f);
        totalsFontParam.fontParameters.color = Color.WHITE;
        totalsFontParam.fontParameters.borderColor = Color.BLACK;
        totalsFontParam.fontParameters.borderWidth = 5;
        assetManager.load("totalsFont.ttf", BitmapFont.class, totalsFontParam);

        FreetypeFontLoader.FreeTypeFontLoaderParameter productsFontParam = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        productsFontParam.fontFileName = "fonts/wendy.ttf";
        productsFontParam.fontParameters = new FreeTypeFontGenerator.FreeTypeFontParameter();
        productsFontParam.fontParameters.size = (int) (Gdx.graphics.getHeight() * 0.03f);
        productsFontParam.fontParameters.color = Color.WHITE;
        assetManager.load("products.ttf", BitmapFont.class, productsFontParam);

        FreetypeFontLoader.FreeTypeFontLoaderParameter pointsFontParam = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        pointsFontParam.fontFileName = "fonts/wendy.ttf";
        pointsFontParam.fontParameters = new FreeTypeFontGenerator.FreeTypeFontParameter();
        pointsFontParam.fontParameters.size = (int) (Gdx.graphics.getHeight() * 0.2f);
        pointsFontParam.fontParameters.color = Color.WHITE;
        pointsFontParam.fontParameters.borderColor = Color.BLACK;
        pointsFontParam.fontParameters.borderWidth = 5;
        assetManager.load("pointsFont.ttf", BitmapFont.class, pointsFontParam);

        FreetypeFontLoader.FreeTypeFontLoaderParameter headingFontParam = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        headingFontParam.fontFileName = "fonts/wendy.ttf";
        headingFontParam.fontParameters = new FreeTypeFontGenerator.FreeTypeFontParameter();
        headingFontParam.fontParameters.size = (int) (Gdx.graphics.getHeight() * 0.12f);
        headingFontParam.fontParameters.color = Color.WHITE;
        headingFontParam.fontParameters.borderColor = Color.BLACK;
        headingFontParam.fontParameters.borderWidth = 5;
        assetManager.load("headingFont.ttf", BitmapFont.class, headingFontParam);

        FreetypeFontLoader.FreeTypeFontLoaderParameter smallFontParam = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        smallFontParam.fontFileName = "fonts/wendy.ttf";
        smallFontParam.fontParameters = new FreeTypeFontGenerator.FreeTypeFontParameter();
        smallFontParam.fontParameters.size = (int) (Gdx.graphics.getHeight() * 0.025f);
        smallFontParam.fontParameters.color = Color.WHITE;
        assetManager.load("smallFont.ttf", BitmapFont.class, smallFontParam);

        // Same size as smallFont but with a 3 pixel black border; the Play button's level label
        // uses this one.
        FreetypeFontLoader.FreeTypeFontLoaderParameter smallFontBorderedParam = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        smallFontBorderedParam.fontFileName = "fonts/wendy.ttf";
        smallFontBorderedParam.fontParameters = new FreeTypeFontGenerator.FreeTypeFontParameter();
        smallFontBorderedParam.fontParameters.size = (int) (Gdx.graphics.getHeight() * 0.025f);
        smallFontBorderedParam.fontParameters.color = Color.WHITE;
        smallFontBorderedParam.fontParameters.borderWidth = 3;
        smallFontBorderedParam.fontParameters.borderColor = Color.BLACK;
        assetManager.load("smallFontBordered.ttf", BitmapFont.class, smallFontBorderedParam);
    }
}
