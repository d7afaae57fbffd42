/*
 * Runs one screen of a tap-to-pick game on a scene2d Stage: a repeating action spawns items, the
 * player taps them into a cart, and a HUD actor recounts the cart each frame against the task list
 * to end the round as won or lost. initStage must run first, since it builds every actor and the
 * spawner whose delay restartGame retunes. Round state (tasks, picked, currentPickables,
 * startGame, mistakes, points) is shared by the actors, the spawner and the listeners, with
 * startGame gating spawning, judging and peeks. endLevel's result card calls restartGame, which on
 * a countdown swaps in a drawer-matching minigame.
 */
package com.jalmeria.game.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.jalmeria.game.actors.Drawer;
import com.jalmeria.game.actors.Heading;
import com.jalmeria.game.actors.Pickable;
import com.jalmeria.game.actors.Points;
import com.jalmeria.game.constants.PickableType;
import com.jalmeria.game.constants.TextColors;
import com.jalmeria.game.constants.TexturePicker;
import com.jalmeria.game.listeners.DrawerOpenedListener;
import com.jalmeria.game.listeners.OnVideoRewardListener;
import com.jalmeria.game.listeners.PickableOffscreenListener;
import com.jalmeria.game.listeners.VideoPopupListener;
import com.jalmeria.game.models.PickTask;
import com.jalmeria.game.models.PickedData;

import java.util.ArrayList;
import java.util.Random;

/**
 * The constructor builds no actors; initStage adds every actor and the spawner and must be called
 * before the stage is drawn or any button can be used.
 */
public class PlayStage {
    private AssetManager assetManager;
    private Stage stage;
    private VideoPopupListener videoPopupListener;
    /**
     * Stores "level", "peeksLeft" and "totalPoints" and supplies the "unlocked" type list; every
     * write to it here is followed by flush, so each change persists at once.
     */
    Preferences prefs;

    //globals
    private int screenWidth;
    private int screenHeight;
    /**
     * Twenty-five cart slots built in initStage, indexed by how many items are already picked, so
     * the n-th pick of a round lands in slot n-1.
     */
    private ArrayList<Vector2> cartProductLocations;
    /**
     * Holds the sixteen drawers of the minigame; setupMinigame empties and refills it for each
     * minigame round.
     */
    private Group minigameGroup;

    /**
     * Items spawned this round and not yet tapped; endLevel removes them from the stage.
     */
    private ArrayList<Pickable> currentPickables;
    /**
     * Items tapped into the cart this round, in tap order; the HUD, the spawner and pickPickable
     * all recount them by type, and restartGame removes them from the stage.
     */
    private ArrayList<Pickable> picked;
    /**
     * The round's goals, each with a distinct type and a count; empty during a minigame round.
     */
    private ArrayList<PickTask> tasks;
    private Heading headingActor;
    private Points pointsActor;

    /**
     * A round is lost once the HUD counts this many mistakes or more.
     */
    private int MATCH_LOSE_TRESHOLD = 3;
    /**
     * True from the Start tap until endLevel; while false the spawner creates nothing, the HUD
     * does not judge and a peek is not spent.
     */
    private boolean startGame = false;
    /**
     * Current level, loaded from prefs and saved again by each restartGame; it sets the task
     * count, task sizes, spawn delay and item speed.
     */
    private int level = 1;
    /**
     * Running score shown at the top; restartGame reloads it from "totalPoints", so only points
     * present when endLevel saves carry over.
     */
    private int points = 0;
    /**
     * Written only by the HUD while play is on and reset by restartGame; endLevel turns it into
     * stars.
     */
    private int mistakes = 0;
    private Actor startGraphic;
    private Actor btnStart;
    private Actor getPeeks;
    private Actor btnGetMore;
    private Actor btnCancel;
    private Actor btnPeek;
    /**
     * Peeks available, loaded from prefs and written back on every change.
     */
    private int peeksLeft = 1;
    /**
     * Counts endLevel calls since the last advert; a win tapped with more than three shows one and
     * resets it, and a Retry tap also resets it.
     */
    int levelsPassed = 0;
    private Actor btnStartOver;
    private Actor cartActor;
    /**
     * The spawner's inner delay, kept so restartGame can change its duration; the repeat restarts
     * this same action, so a new duration applies from the next cycle.
     */
    private DelayAction spawnDelay;
    private int minigameNextLevelCounter = 2; //this + 1 is how often minigame is shown

    /**
     * Only reads the screen size and saved progress; the actors come from initStage.
     */
    public PlayStage(AssetManager assetManager, VideoPopupListener videoPopupListener, Preferences prefs) {
        this.assetManager = assetManager;
        stage = new Stage();
        this.videoPopupListener = videoPopupListener;
        this.prefs = prefs;
        screenWidth = Gdx.graphics.getWidth();
        screenHeight = Gdx.graphics.getHeight();
        currentPickables = new ArrayList<Pickable>();
        picked = new ArrayList<Pickable>();
        tasks = new ArrayList<PickTask>();
        randomizer = new Random();
        level = prefs.getInteger("level", 1);
        peeksLeft = prefs.getInteger("peeksLeft", 1);

    }

    /**
     * Starts a fresh round for the current level: saves the level, reloads the score, empties the
     * round lists and either opens the minigame or shows the Start card with new tasks. It touches
     * spawnDelay, cartActor, btnPeek, btnStart and startGraphic, so it can only run after
     * initStage has built them.
     */
    private void restartGame() {
        // Saving here means a level reached through any button is kept even if the app closes
        // before that round is played.
        prefs.putInteger("level", level);
        prefs.flush();
        // Reloads the score saved by the last endLevel, so the shown total and the stored one
        // agree at the start of every round.
        points = prefs.getInteger("totalPoints", 0);
        mistakes = 0;
        // The spawner's delay follows the level, falling to 0.5 s at level 30 and staying there.
        spawnDelay.setDuration(Math.max(0.5f, 1.1f - level * 0.02f));
        // Cart items from the last round stay on the stage until here; currentPickables only needs
        // clearing, because endLevel already removed its actors.
        for (Pickable pickable : picked) {
            pickable.remove();
        }
        picked.clear();
        currentPickables.clear();
        tasks.clear();
        // Cart and peek button are shown for normal rounds and hidden again just below when the
        // minigame replaces the round.
        cartActor.setVisible(true);
        btnPeek.setVisible(true);

        // minigameNextLevelCounter starts at 2 and each advance lowers it: winning level 1 gives
        // 1, winning level 2 gives 0, so level 3 is a minigame; its first matched pair sets 3, and
        // the next three wins lead to another minigame at level 6. A lost level skipped by video
        // lowers it too.
        if (minigameNextLevelCounter == 0) {
            cartActor.setVisible(false);
            btnPeek.setVisible(false);
            setupMinigame();
        } else {
            btnStart.setVisible(true);
            startGraphic.setVisible(true);
            startGraphic.toFront();

            //prepare tasks, number of types depending on level
            int numberOfTypes = 1;
            // Levels 1 and 2 get one task, 3 to 9 two, 10 to 29 three and 30 onward four.
            if (level > 2 && level < 10) {
                numberOfTypes = 2;
            } else if (level >= 10 && level < 30) {
                numberOfTypes = 3;
            } else if (level >= 30) {
                numberOfTypes = 4;
            }

            //randomly pick types up to the number of types
            ArrayList<Integer> availableTypes = getAvailablePickables();

            for (int i = 0; i < numberOfTypes; i++) {
                PickTask task = new PickTask();
                task.type = availableTypes.get(randomizer.nextInt(availableTypes.size()));
                // Each task wants 1 or 2 items below level 15, and 1 to 4 from level 15 on.
                task.toPick = randomizer.nextInt(level < 15 ? 2 : 4) + 1;
                // The cast selects remove(Object), dropping the type value rather than an index,
                // so no two tasks share a type; the loop needs at least numberOfTypes available
                // types.
                availableTypes.remove((Integer) task.type);
                tasks.add(task);
            }
        }
    }

    /**
     * Called from the video reward callback. The new count is saved at once, so a peek won by video
     * is kept after a restart.
     */
    public void rewardWithPeek() {
        peeksLeft++;
        prefs.putInteger("peeksLeft", peeksLeft);
        prefs.flush();
        // Closes the out-of-peeks prompt and brings the peek button back, as Cancel does.
        getPeeks.setVisible(false);
        btnGetMore.setVisible(false);
        btnCancel.setVisible(false);
        btnPeek.setVisible(true);
    }

    //returns list of pickable types available to the player
    //adds basics and includes ones player unlocked
    private ArrayList<Integer> getAvailablePickables() {
        String unlocked = prefs.getString("unlocked", null);
        ArrayList<Integer> available = new ArrayList<Integer>();

        // Base types are the consecutive ids from TOMATO through ONION, inclusive.
        for (int i = PickableType.TOMATO; i <= PickableType.ONION; i++) {
            available.add(i);
        }

        // unlocked holds type ids separated by ';'. An entry that is not an integer makes parseInt
        // throw.
        if (unlocked != null) {
            String[] data = unlocked.split(";");
            for (String item : data) {
                // An id already in the list is added again, which makes that type more likely to
                // be drawn wherever a random entry is taken from this list.
                available.add(Integer.parseInt(item));
            }
        }

        return available;
    }

    /**
     * Builds every actor in draw order, so later actors draw over earlier ones, then the spawner
     * action, and finally starts the first round. All layout comes from the screen size read in
     * the constructor.
     */
    public void initStage() {

        //DRAW BG
        final Texture bgTexture = assetManager.get("game_bg.png", Texture.class);
        float bgRatio = bgTexture.getWidth() / (float) bgTexture.getHeight();
        // The background fills the screen height and keeps its aspect, cropping half the overflow
        // on each side. For a 1080x1920 screen and a 3:4 texture, bgWidth is 1440 and bgLeftMargin
        // 180, so it spans -180 to 1260.
        final float bgHeight = screenHeight;
        final float bgWidth = bgHeight * bgRatio;
        final float bgLeftMargin = (bgWidth - screenWidth) * 0.5f;

        final Texture line = assetManager.get("line.png", Texture.class);
        float lineRatio = line.getWidth() / (float) line.getHeight();
        // The belt line is 40% of the screen tall; the cart size and the items' path height are
        // both derived from it.
        final float lineHeight = screenHeight * 0.4f;
        final float lineWidth = lineHeight * lineRatio;

        Actor bg = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                batch.draw(bgTexture, -bgLeftMargin, 0f, bgWidth, bgHeight);
                batch.draw(line, 0, 0f, lineWidth, lineHeight);
            }
        };
        stage.addActor(bg);

        //DRAW CART
        final Texture cart = assetManager.get("cart.png", Texture.class);
        float cartRatio = cart.getWidth() / (float) cart.getHeight();
        float cartHeight = lineHeight * 0.7f;
        float cartWidth = cartHeight * cartRatio;
        // Shifts the cart 5% of its width left and 10% of its height down, so it sits partly past
        // the bottom-left corner.
        final float cartX = -cartWidth * 0.05f;
        final float cartY = -cartHeight * 0.1f;

        cartProductLocations = new ArrayList<Vector2>();
        float prodLocStartingX = cartX + 0.25f * cartWidth;
        float prodLocStartingY = cartY + 0.40f * cartHeight;

        // Five rows by five columns: slot index is row * 5 + column; each column steps 7% of the
        // cart width right and lifts 1% of its height, and each row sits 5% higher. Slot 7 is row
        // 1, column 2.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                cartProductLocations.add(new Vector2(prodLocStartingX + j * 0.07f * cartWidth, prodLocStartingY + i * 0.05f * cartHeight + j * 0.01f * cartHeight));
            }
        }

        cartActor = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                batch.draw(cart, cartX, cartY, cartWidth, cartHeight);
            }
        };

        stage.addActor(cartActor);

        //INIT PRODUCT HUD
        final BitmapFont productFont = assetManager.get("products.ttf", BitmapFont.class);
        // Makes the font parse colour tags in drawn text instead of printing them.
        productFont.getData().markupEnabled = true;

        final float productIconSize = screenHeight * 0.04f;
        final float productIconPaddingLeft = screenWidth * 0.01f;
        final float productIconPaddingBot = productIconSize * 0.25f;

        final float infoStartingY = cartY + 0.90f * cartHeight;
        final float infoStartingX = cartX + 1.22f * cartWidth;
        final float statSpacing = screenWidth * 0.25f;
        final float statHeightSpacing = screenHeight * 0.06f;
        final ArrayList<Vector2> productInfoLocations = new ArrayList<Vector2>();

        // Eight HUD slots filled column by column: indices 0 to 3 run down the first column and 4
        // to 7 down the second, one slot per distinct picked type.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                productInfoLocations.add(new Vector2(infoStartingX + i * statSpacing, infoStartingY - j * statHeightSpacing));
            }
        }


        // Draws the cart summary and also judges the round on every frame the stage draws, so win
        // and loss are decided here rather than in pickPickable.
        Actor productInfo = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                //GATHER ALL AND TAKE INTO ACCOUNT THAT IT'S FALSE MATCH
                ArrayList<PickedData> distinctTypes = new ArrayList<PickedData>();
                for (Pickable pickable : picked) {
                    boolean hasData = false;
                    for (PickedData data : distinctTypes) {
                        if (data.type == pickable.getType()) {
                            hasData = true;
                            data.picked++;
                        }
                    }
                    if (!hasData) {
                        PickedData data = new PickedData();
                        data.type = pickable.getType();
                        data.picked = 1;
                        distinctTypes.add(data);
                    }
                }

                int index = 0;
                int invalidMatches = 0;
                int completedTasks = 0;
                //DRAW ALL FROM PICKED
                for (PickedData data : distinctTypes) {
                    Texture texture = assetManager.get(TexturePicker.getTextureForPickable(data.type), Texture.class);
                    float textureRatio = texture.getWidth() / (float) texture.getHeight();
                    float textureWidth = productIconSize * textureRatio;
                    // isMatch means a task for this type is not yet exceeded and colours the count
                    // as matching; completeMatch means that task's count is reached or passed,
                    // which marks the task done.
                    boolean isMatch = false;
                    boolean completeMatch = false;
                    for (PickTask task : tasks) {
                        if (task.type == data.type) {
                            if (task.toPick <= data.picked) {
                                completeMatch = true;
                            } else {
                                completeMatch = false;
                            }
                            // Each item beyond toPick counts one mistake. With toPick 2 and 3
                            // picked that is 1 mistake; the whole count below is only added for a
                            // type with no task.
                            if (data.picked > task.toPick) {
                                invalidMatches += data.picked - task.toPick;
                            }
                        }
                        if (task.type == data.type && task.toPick >= data.picked) {
                            isMatch = true;
                        }
                    }
                    if (!isMatch && !completeMatch) {
                        invalidMatches += data.picked;
                    }
                    if (completeMatch) {
                        completedTasks++;
                    }
                    // The icon is right-aligned a padding's width left of the slot's x and spans
                    // from 0.75 icon heights below the slot's y to 0.25 above it.
                    batch.draw(texture, productInfoLocations.get(index).x - textureWidth -  productIconPaddingLeft, productInfoLocations.get(index).y - (productIconSize - productIconPaddingBot), textureWidth, productIconSize);
                    // A count shows UNMATCH for a type with no task and for a type over its task
                    // count.
                    productFont.draw(batch, TextColors.getColored("x " + data.picked, isMatch ? TextColors.MATCH : TextColors.UNMATCH), productInfoLocations.get(index).x, productInfoLocations.get(index).y);
                    index++;
                }

                // Example: one task of 2 tomatoes, and the cart holds 3 tomatoes and 1 other item.
                // The tomatoes add 1 mistake and still complete the task, the other item adds 1,
                // so invalidMatches is 2, below 3, and completedTasks 1 equals the task count: a
                // win with 2 mistakes and one star.
                if (startGame) {
                    mistakes = invalidMatches;
                    // Loss is checked first, so a cart that completes every task but reaches three
                    // mistakes still loses.
                    if (invalidMatches >= MATCH_LOSE_TRESHOLD) {
                        //GAME LOST
                        endLevel(false);
                    } else if (completedTasks == tasks.size()) {
                        //GAME WIN
                        endLevel(true);
                    }
                }
            }
        };
        stage.addActor(productInfo);


        final Texture startGraphicTexture = assetManager.get("get_me_these.png", Texture.class);
        float sgRatio = startGraphicTexture.getWidth() / (float) startGraphicTexture.getHeight();
        final float sgWidth = screenWidth;
        final float sgHeight = sgWidth / sgRatio;
        final float sgY = screenHeight * 0.5f;
        // Six task slots, three rows in two columns, enough for the four tasks of the highest
        // tier.
        float taskStartingY = sgY + 0.65f * sgHeight;
        float taskStartingX = screenWidth * 0.5f;
        final ArrayList<Vector2> taskInfoLocations = new ArrayList<Vector2>();

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                taskInfoLocations.add(new Vector2(taskStartingX + i * statSpacing, taskStartingY - j * statHeightSpacing));
            }
        }

        // The task card: shown before Start and during a peek, with each task's icon and wanted
        // count.
        startGraphic = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    batch.draw(startGraphicTexture, 0f, sgY, sgWidth, sgHeight);

                    int index = 0;
                    for (PickTask task : tasks) {
                        Texture texture = assetManager.get(TexturePicker.getTextureForPickable(task.type), Texture.class);
                        float textureRatio = texture.getWidth() / (float) texture.getHeight();
                        float textureWidth = productIconSize * textureRatio;
                        batch.draw(texture, taskInfoLocations.get(index).x - textureWidth -  productIconPaddingLeft, taskInfoLocations.get(index).y - (productIconSize - productIconPaddingBot), textureWidth, productIconSize);
                        productFont.draw(batch, TextColors.getColored("x " + task.toPick, TextColors.DEFAULT), taskInfoLocations.get(index).x, taskInfoLocations.get(index).y);
                        index++;
                    }
                }
            }
        };
        stage.addActor(startGraphic);

        //BTN START
        final Texture btnStartTexture = assetManager.get("btn_start.png", Texture.class);
        float bsRatio = btnStartTexture.getWidth() / (float) btnStartTexture.getHeight();
        float bsWidth = screenWidth * 0.45f;
        float bsHeight = bsWidth / bsRatio;
        float bsY = screenHeight * 0.37f;
        float bsX = (screenWidth - bsWidth) * 0.5f;

        btnStart = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    // Draws centred horizontally at the current scale, so the pulse shrinks toward
                    // the middle while the bottom stays at getY.
                    batch.draw(btnStartTexture, (screenWidth - getWidth() * getScaleX()) * 0.5f, getY(), getWidth() * getScaleX(), getHeight() * getScaleY());
                }
            }
        };
        btnStart.setBounds(bsX, bsY, bsWidth, bsHeight);
        // Shrinks by 0.1 scale over 0.2 s and grows back; a count of -1 repeats without end.
        btnStart.addAction(Actions.repeat(-1, Actions.sequence(Actions.scaleBy(-0.1f, -0.1f, 0.2f), Actions.scaleBy(0.1f, 0.1f, 0.2f))));
        btnStart.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Hiding the card and setting startGame lets the spawner emit items and the HUD
                // judge the cart from the next frame.
                btnStart.setVisible(false);
                startGraphic.setVisible(false);
                assetManager.get("sounds/click.mp3", Sound.class).play();
                startGame = true;
                headingActor.setText("LEVEL " + level);
                return true;
            }
        });
        stage.addActor(btnStart);



        //INIT OUT OF PEEKS PROMPT
        final Texture graphicTexture = assetManager.get("end_graphic_bad.png", Texture.class);
        float gRatio = graphicTexture.getWidth() / (float) graphicTexture.getHeight();
        final float gWidth = screenWidth;
        final float gHeight = gWidth / gRatio;
        final float gY = screenHeight * 0.5f;
        final float gTextX = screenWidth * 0.32f;
        final BitmapFont smallFont = assetManager.get("smallFont.ttf", BitmapFont.class);
        smallFont.getData().markupEnabled = true;

        getPeeks = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    batch.draw(graphicTexture, 0f, gY, gWidth, gHeight);
                    // The text is centred in the width right of gTextX and wraps; halign 1 is
                    // centre.
                    smallFont.draw(batch, TextColors.getColored("YOU ARE OUT OF PEEKS", TextColors.DEFAULT), gTextX, gY + gHeight * 0.85f, screenWidth - gTextX, 1, true);
                }
            }
        };
        getPeeks.setVisible(false);
        stage.addActor(getPeeks);

        //SHOW AD BTN
        final Texture moreTexture = assetManager.get("btn_more.png", Texture.class);
        final float pbX = screenWidth * 0.44f;
        final float pbY = screenHeight * 0.68f;

        btnGetMore = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    batch.draw(moreTexture, getX(), getY(), getWidth(), getHeight());
                }
            }
        };
        // Takes the Start button's size, not a ratio from this button's own texture.
        btnGetMore.setBounds(pbX, pbY, bsWidth, bsHeight);
        btnGetMore.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                assetManager.get("sounds/click.mp3", Sound.class).play();
                // A peek is granted only through rewardPlayer; a failed load shows a heading
                // message and leaves the prompt open.
                videoPopupListener.showVideo(new OnVideoRewardListener() {
                    @Override
                    public void rewardPlayer() {
                        rewardWithPeek();
                    }

                    @Override
                    public void failedToLoad(int reason) {
                        headingActor.toFront();
                        headingActor.setText("Failed to load video.");
                    }
                });
                return true;
            }
        });
        btnGetMore.setVisible(false);
        stage.addActor(btnGetMore);

        //SHOW CANCEL BTN
        final Texture cancelTexture = assetManager.get("btn_cancel.png", Texture.class);
        btnCancel = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    batch.draw(cancelTexture, getX(), getY(), getWidth(), getHeight());
                }
            }
        };
        // Placed one button height plus 10% below the video button, with the same size.
        btnCancel.setBounds(pbX, pbY - 1.1f * bsHeight, bsWidth, bsHeight);
        btnCancel.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                getPeeks.setVisible(false);
                btnGetMore.setVisible(false);
                btnCancel.setVisible(false);
                btnPeek.setVisible(true);
                assetManager.get("sounds/click.mp3", Sound.class).play();
                return true;
            }
        });
        btnCancel.setVisible(false);
        stage.addActor(btnCancel);

        final Texture btnPeekTexture = assetManager.get("btn_peek.png", Texture.class);
        float bpRatio = btnPeekTexture.getWidth() / (float) btnPeekTexture.getHeight();
        final float bpWidth = screenWidth * 0.4f;
        final float bpHeight = bpWidth / bpRatio;
        final float bpY = screenHeight * 0.73f;

        btnPeek = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    batch.draw(btnPeekTexture, (screenWidth - getWidth() * getScaleX()) * 0.5f, getY(), getWidth() * getScaleX(), getHeight() * getScaleY());
                }
            }
        };
        // draw centres the button itself, taking only y and size from these bounds.
        btnPeek.setBounds(bsX, bpY, bpWidth, bpHeight);
        // Each cycle waits 10 s, then pulses once over 0.4 s.
        btnPeek.addAction(Actions.repeat(-1, Actions.sequence(Actions.delay(10f), Actions.scaleBy(-0.1f, -0.1f, 0.2f), Actions.scaleBy(0.1f, 0.1f, 0.2f))));
        btnPeek.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                assetManager.get("sounds/click.mp3", Sound.class).play();
                // The card is already shown before Start, so a peek is spent only during play.
                if (peeksLeft > 0 && startGame) {
                    peeksLeft--;
                    prefs.putInteger("peeksLeft", peeksLeft);
                    prefs.flush();
                    btnPeek.setVisible(false);
                    startGraphic.setVisible(true);
                    // The task list is shown for 2 s while startGame stays true, so items keep
                    // arriving during a peek. A peek ends with its round: endLevel hides the card,
                    // and the check below leaves the next round's card and buttons alone.
                    stage.addAction(Actions.delay(2f, new Action(){
                        @Override
                        public boolean act(float delta) {
                            if (startGame) {
                                startGraphic.setVisible(false);
                                btnPeek.setVisible(true);
                            }
                            return true;
                        }
                    }));
                } else if (peeksLeft == 0) {
                    btnPeek.setVisible(false);
                    getPeeks.setVisible(true);
                    btnGetMore.setVisible(true);
                    btnCancel.setVisible(true);
                }
                return true;
            }
        });
        stage.addActor(btnPeek);

        //PICKABLES SPAWNER
        stage.addAction(Actions.repeat(-1, spawnDelay = Actions.delay(1.1f - level * 0.02f, new Action() {
            @Override
            public boolean act(float delta) {
                if (startGame) {
                    //GET PROPER TYPE FOR THE PICKABLE
                    //GATHER ALL AND TAKE INTO ACCOUNT THAT IT'S FALSE MATCH
                    ArrayList<PickedData> distinctTypes = new ArrayList<PickedData>();
                    for (Pickable pickable : picked) {
                        boolean hasData = false;
                        for (PickedData data : distinctTypes) {
                            if (data.type == pickable.getType()) {
                                hasData = true;
                                data.picked++;
                            }
                        }
                        if (!hasData) {
                            PickedData data = new PickedData();
                            data.type = pickable.getType();
                            data.picked = 1;
                            distinctTypes.add(data);
                        }
                    }

                    //GET FROM ALL TYPES BUT MAKE SURE IT'S APPROPRIATE (IF itemsSinceMatch > 1 FORCE A TYPE STILL TO PICK)
                    ArrayList<Integer> availableItems = getAvailablePickables();
                    // A random candidate from all available types, whether or not it belongs to a
                    // task.
                    int newType = availableItems.get(randomizer.nextInt(availableItems.size()));

                    boolean foundMatch = false;
                    //COLLECT TASKS THAT STILL NEED PICKING
                    ArrayList<PickTask> leftToPick =  new ArrayList<PickTask>();
                    for (PickTask task : tasks) {
                        boolean matchedTask = false;
                        for (PickedData data : distinctTypes) {
                            if(data.type == task.type) {
                                matchedTask = true;
                            }
                            if (data.type == task.type && data.picked < task.toPick) {
                                leftToPick.add(task);
                            }
                        }
                        if (!matchedTask) {
                            leftToPick.add(task);
                        }

                        // A candidate matching any task counts as a match even if that task is
                        // already full.
                        if (task.type == newType) {
                            foundMatch = true;
                            break;
                        }
                    }

                    // itemsSinceMatch counts non-task spawns in a row: misses take it from 0 to 1
                    // to 2, and the third miss in a row is swapped for a random unfinished task
                    // type and resets it to 0, so at most two non-task items arrive in a row.
                    if (foundMatch) {
                        itemsSinceMatch = 0;
                    } else {
                        if (itemsSinceMatch > 1) {
                            itemsSinceMatch = 0;
                            newType = leftToPick.get(randomizer.nextInt(leftToPick.size())).type;
                        } else {
                            itemsSinceMatch++;
                        }
                    }
                    final Pickable pickable = new Pickable(assetManager, newType);
                    // Uses the current level, falling by 0.01 per level: 0.39 at level 1, 0.1 at
                    // level 30 and after, so a hop never takes zero time.
                    pickable.setSpeed(Math.max(0.1f, 0.4f - level * 0.01f));
                    // Starts just off the left edge, at 80% of the belt line's height.
                    pickable.setPosition(-pickable.getWidth(), lineHeight * 0.8f);
                    // The listener does nothing, so an item that leaves the screen unpicked stays
                    // in currentPickables until endLevel clears it.
                    pickable.startPickable(new PickableOffscreenListener() {
                        @Override
                        public void wentOffscreen() {

                        }
                    });

                    pickable.addListener(new InputListener() {
                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            // A picked item keeps its listener, so this check stops another tap on
                            // it in the cart from scoring again.
                            if (!pickable.isPicked()) {
                                assetManager.get("sounds/pop.mp3", Sound.class).play();
                                pickPickable(pickable);
                            }
                            return true;
                        }
                    });
                    currentPickables.add(pickable);
                    stage.addActor(pickable);
                    // Keeps the cart above every newly added item.
                    cartActor.toFront();
                }
                return true;
            }
        })));

        //SHOW TOTAL POINTS
        final BitmapFont totalsFont = assetManager.get("totalsFont.ttf", BitmapFont.class);
        totalsFont.getData().markupEnabled = true;
        Actor totalPoints = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                // The colour follows the sign, MATCH above zero, WHITE at zero and UNMATCH below,
                // and the number is centred across the screen width.
                totalsFont.draw(batch, TextColors.getColored("" + points, points > 0 ? TextColors.MATCH : (points == 0 ? TextColors.WHITE : TextColors.UNMATCH)), 0f, screenHeight * 0.93f, screenWidth, 1, true);
            }
        };
        stage.addActor(totalPoints);

        //SHOW COLLECTED POINTS
        pointsActor = new Points(assetManager);
        // Zero height at 60% of the screen height; pickPickable and the minigame pass it each
        // score change.
        pointsActor.setBounds(0,  screenHeight * 0.6f, screenWidth, 0f);
        pointsActor.setVisible(false);
        stage.addActor(pointsActor);

        //SHOW HEADING
        headingActor = new Heading(assetManager);
        // Shows the level on Start and a message when a video fails to load.
        headingActor.setBounds(0,  screenHeight * 0.6f, screenWidth, 0f);
        headingActor.setVisible(false);
        stage.addActor(headingActor);

        //minigame group
        minigameGroup = new Group(){
            @Override
            public void draw(Batch batch, float parentAlpha) {
                super.draw(batch, parentAlpha);
                // The caption is drawn 5% of the group's height below its bottom edge, centred and
                // wrapped to the group's width.
                productFont.draw(batch, TextColors.getColored("Help Granny find all matching products hidden in the drawers!", TextColors.DEFAULT), getX(), getY() - getHeight() * 0.05f, getWidth(), 1, true);
            }
        };
        float minigameSize = Gdx.graphics.getWidth() * 0.9f;
        // A square 90% of the screen wide, 5% in from the left and centred vertically.
        minigameGroup.setBounds(Gdx.graphics.getWidth() * 0.05f, Gdx.graphics.getHeight() * 0.5f - minigameSize * 0.5f, minigameSize, minigameSize);
        minigameGroup.setVisible(false);
        stage.addActor(minigameGroup);

        // Must come last: it needs spawnDelay, the cart, the buttons and the card created above.
        restartGame();
    }

    /**
     * Drawers opened since the last pair was judged; it never holds more than two at once.
     */
    private ArrayList<Drawer> openedDrawers;

    /**
     * Builds a 4x4 memory grid of eight types, each in exactly two drawers, and shows it. The
     * round ends inside drawerOpened once every drawer shows its item; a mismatch costs nothing,
     * so it cannot be lost.
     */
    private void setupMinigame() {
        if (openedDrawers == null) {
            openedDrawers = new ArrayList<Drawer>();
        }

        openedDrawers.clear();
        minigameGroup.clearChildren();

        //GET ALL AVAIBLE ITEMS
        ArrayList<Integer> available = getAvailablePickables();

        ArrayList<Integer> decided = new ArrayList<Integer>();

        //RANDOMLY SELECT 8 FROM AVAIBLE PAIR THEM ADD TO FINAL
        for (int i = 1; i <= 8; i++) {
            Integer toAdd = available.get(randomizer.nextInt(available.size()));
            decided.add(toAdd);
            decided.add(toAdd);
            available.remove(toAdd);
        }

        //ADD ALL
        float drawerSpacing = minigameGroup.getWidth() * 0.05f;
        // Four drawers and three gaps fill the width: for a 900 px group, spacing is 45 and each
        // drawer is (900 - 135) / 4 = 191.25, so columns start at 0, 236.25, 472.5 and 708.75.
        float drawerSize = (minigameGroup.getWidth() - 3 * drawerSpacing) / 4f;

        for (int i = 0; i < 4; i++) {
            for (int c = 0; c < 4; c++) {
                final Drawer drawerActor = new Drawer(assetManager);
                // Positions are local to the group; row 0 is at the bottom, since scene2d's y
                // grows upward.
                drawerActor.setBounds(c * (drawerSize + drawerSpacing), i * (drawerSize + drawerSpacing), drawerSize, drawerSize);
                // Takes a random remaining entry, and the remove below drops one copy of it, so
                // each of the eight pairs ends up in exactly two drawers.
                Integer pickedType = decided.get(randomizer.nextInt(decided.size()));
                drawerActor.setPickableType(pickedType);
                drawerActor.setListener(new DrawerOpenedListener() {
                    @Override
                    public void drawerOpened(Drawer drawer) {
                        // openedDrawers holds the drawers opened since the last pair was judged.
                        // A mismatch hides both, with no penalty.
                        openedDrawers.add(drawerActor);
                        if (openedDrawers.size() == 2) {
                            // A matching pair stays open: it scores 50, resets the minigame
                            // countdown to 3 and may end the round.
                            if (openedDrawers.get(0).getPickableType() == openedDrawers.get(1).getPickableType()) {
                                minigameNextLevelCounter = 3;
                                //REWARD 50 POINTS
                                points += 50;
                                pointsActor.toFront();
                                pointsActor.setPointTransaction(50);

                                //WE CHECK IF ALL VISIBLE
                                boolean hasHidden = false;
                                // showPickable is checked on every child, so the round ends only
                                // when all sixteen drawers are open.
                                for (Actor drw : minigameGroup.getChildren()) {
                                    if (!((Drawer)drw).showPickable) {
                                        hasHidden = true;
                                    }
                                }
                                if (!hasHidden) {
                                    minigameGroup.setVisible(false);
                                    endLevel(true);
                                }
                                assetManager.get("sounds/pop.mp3", Sound.class).play();
                                openedDrawers.clear();
                            } else {
                                //WRONG >> HIDE AGAIN
                                openedDrawers.get(0).hide();
                                openedDrawers.get(1).hide();
                                openedDrawers.clear();
                            }
                        }
                    }
                });
                decided.remove(pickedType);
                minigameGroup.addActor(drawerActor);
            }
        }
        minigameGroup.setVisible(true);
    }

    /**
     * Moves a tapped item into the next cart slot, recounts the cart and scores the tap at once.
     */
    private void pickPickable(Pickable pickable) {
        pickable.pickToPosition(cartProductLocations.get(picked.size()).x, cartProductLocations.get(picked.size()).y);
        picked.add(pickable);
        currentPickables.remove(pickable);

        //GATHER ALL AND TAKE INTO ACCOUNT THAT IT'S FALSE MATCH
        ArrayList<PickedData> distinctTypes = new ArrayList<PickedData>();
        for (Pickable pb : picked) {
            boolean hasData = false;
            for (PickedData data : distinctTypes) {
                if (data.type == pb.getType()) {
                    hasData = true;
                    data.picked++;
                }
            }
            if (!hasData) {
                PickedData data = new PickedData();
                data.type = pb.getType();
                data.picked = 1;
                distinctTypes.add(data);
            }
        }

        // The tap scores if a task for its type now holds no more than it wants, counting this
        // item. With a task of 2 tomatoes, the first and second tomato give +20 each, the third is
        // 3 > 2 and gives -25, as does any type without a task.
        boolean isMatch = false;
        for (PickTask task : tasks) {
            if (task.type == pickable.getType()) {
                for (PickedData data : distinctTypes) {
                    if (data.type == task.type && data.picked <= task.toPick) {
                        isMatch = true;
                        break;
                    }
                }
                if (isMatch) break;
            }
        }

        int pointTransaction = isMatch ? 20 : -25;
        points += pointTransaction;
        pointsActor.setPointTransaction(pointTransaction);
    }


    /**
     * Shared by task choice, the spawner and the minigame deal.
     */
    private Random randomizer;
    /**
     * Non-task spawns since the last task-type spawn; the spawner resets it.
     */
    private int itemsSinceMatch;

    /**
     * Ends the round: stops play, clears unpicked items, shows a result card with stars and one or
     * two buttons, then saves the score. Called from the HUD's draw for normal rounds and from
     * drawerOpened for the minigame.
     */
    private void endLevel(boolean isWin) {
        startGame = false;
        startGraphic.setVisible(false);

        if (isWin) {
            assetManager.get("sounds/level_win_sound.wav", Sound.class).play(0.7f);
        } else {
            assetManager.get("sounds/level_lose.wav", Sound.class).play();
        }
        // Tapped items stay in the cart behind the card until restartGame removes them.
        for (Pickable pickable : currentPickables) {
            pickable.remove();
        }
        currentPickables.clear();

        //FINAL SCORE // ENDGAME SHOWCASE
        final Texture graphicTexture = assetManager.get(isWin ? "end_graphic_good.png" : "end_graphic_bad.png", Texture.class);
        float sgRatio = graphicTexture.getWidth() / (float) graphicTexture.getHeight();
        final float sgWidth = screenWidth;
        final float sgHeight = sgWidth / sgRatio;
        final float sgY = screenHeight * 0.5f;
        final float sgTextX = screenWidth * 0.32f;
        final BitmapFont productFont = assetManager.get("products.ttf", BitmapFont.class);
        productFont.getData().markupEnabled = true;

        // A minigame win always gets three stars, because mistakes is reset by restartGame and
        // only the HUD changes it while play is on. A normal win has at most 2 mistakes, since 3
        // lose.
        int starRating = 0;
        if (!isWin) {
            starRating = 0;
        } else if (mistakes == 0) {
            starRating = 3;
        } else if (mistakes == 1) {
            starRating = 2;
        } else if (mistakes > 1) {
            starRating = 1;
        }
        final Texture star = assetManager.get("star.png", Texture.class);
        final Texture starBlank = assetManager.get("star_blank.png", Texture.class);
        final float starSize = sgHeight * 0.25f;
        final float starX = sgWidth * 0.4f;
        final float starY = sgY + 0.4f * sgHeight;
        final float starSpacing = starSize * 1.2f;
        final int finalStarRating = starRating;


        final Actor endGraphic = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    batch.draw(graphicTexture, 0f, sgY, sgWidth, sgHeight);
                    //DRAW LEVEL + STARS
                    productFont.draw(batch, TextColors.getColored(isWin ? "LOVELY, MY DEAR!" : "OH DEAR, NO!", TextColors.DEFAULT), sgTextX, sgY + sgHeight * 0.83f, sgWidth - sgTextX, 1, true);

                    // Each star is filled when the rating is above its position counted from 0:
                    // rating 2 fills the first two.
                    batch.draw(finalStarRating > 0 ? star : starBlank, starX, starY, starSize, starSize);
                    batch.draw(finalStarRating > 1 ? star : starBlank, starX + starSpacing, starY, starSize, starSize);
                    batch.draw(finalStarRating > 2 ? star : starBlank, starX + starSpacing * 2f, starY, starSize, starSize);

                    productFont.draw(batch, TextColors.getColored("LEVEL " + level + (isWin ? " COMPLETE" : " FAILED"), TextColors.DEFAULT), sgTextX, sgY + sgHeight * 0.32f, sgWidth - sgTextX, 1, true);
                }
            }
        };
        stage.addActor(endGraphic);

        //CREATE RETRY/CONT GAME BTN
        final Texture nextTexture = assetManager.get(isWin ? "btn_continue.png" : "btn_retry.png", Texture.class);
        float bsRatio = nextTexture.getWidth() / (float) nextTexture.getHeight();
        float bsWidth = screenWidth * 0.45f;
        float bsHeight = bsWidth / bsRatio;
        float bsY = screenHeight * 0.37f;
        // With bsWidth 45% of the screen, a win centres the button at 27.5%; a loss puts Retry at
        // 55% and Start Over at 0.45w - 0.45w = 0, leaving a 10% gap between them.
        float bsX = isWin ? (screenWidth - bsWidth) * 0.5f : screenWidth * 0.55f;
        float absX = screenWidth * 0.45f - bsWidth;

        final Actor btnNext = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    batch.draw(nextTexture, getX(), getY(), getWidth(), getHeight());
                }
            }
        };
        btnNext.setBounds(bsX, bsY, bsWidth, bsHeight);
        btnNext.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Advances the countdown and the level, then rebuilds the round, which also saves
                // the new level, before removing this card.
                if (isWin) {
                    if (minigameNextLevelCounter > 0) {
                        minigameNextLevelCounter--;
                    }
                    level++;
                    restartGame();
                    btnNext.remove();
                    endGraphic.remove();
                    //SHOW AD AFTER SEVERAL PASSED LEVELS
                    if (levelsPassed > 3) {
                        levelsPassed = 0;
                        videoPopupListener.showVideo(new OnVideoRewardListener() {
                            @Override
                            public void rewardPlayer() {

                            }

                            @Override
                            public void failedToLoad(int reason) {
                                headingActor.toFront();
                                headingActor.setText("Failed to load video.");
                            }
                        });
                    }
                } else {
                    //WATCH AD SUBMIT -> SHOW NEXT PLAY
                    levelsPassed = 0;
                    videoPopupListener.showVideo(new OnVideoRewardListener() {
                        @Override
                        public void rewardPlayer() {
                            if (minigameNextLevelCounter > 0) {
                                minigameNextLevelCounter--;
                            }
                            level++;
                            restartGame();
                            btnNext.remove();
                            endGraphic.remove();
                            btnStartOver.remove();
                        }

                        @Override
                        public void failedToLoad(int reason) {
                            headingActor.toFront();
                            headingActor.setText("Failed to load video.");
                        }
                    });
                }

                assetManager.get("sounds/click.mp3", Sound.class).play();
                return true;
            }
        });
        stage.addActor(btnNext);

        //IF LOST SHOW START OVER BTN TOO
        if (!isWin) {
            final Texture startOverTexture = assetManager.get("btn_start_over.png", Texture.class);
            // Kept in a field so the video reward above can remove it.
            btnStartOver = new Actor() {
                @Override
                public void draw(Batch batch, float parentAlpha) {
                    if (isVisible()) {
                        batch.draw(startOverTexture, getX(), getY(), getWidth(), getHeight());
                    }
                }
            };
            btnStartOver.setBounds(absX, bsY, bsWidth, bsHeight);
            btnStartOver.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Returns to level 1 but leaves the minigame countdown as it is, and
                    // restartGame reloads the saved score, so points are not reset.
                    level = 1;
                    assetManager.get("sounds/click.mp3", Sound.class).play();
                    restartGame();
                    btnNext.remove();
                    endGraphic.remove();
                    btnStartOver.remove();
                    return true;
                }
            });
            stage.addActor(btnStartOver);
        }
        //SAVE TOTAL
        prefs.putInteger("totalPoints", points);
        prefs.flush();
        levelsPassed++;
    }


    /**
     * The stage for the caller to act, draw and route input to; its actors exist only after
     * initStage.
     */
    public Stage getStage() {
        return stage;
    }
}
