package com.jalmeria.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalmeria.game.actors.Drawer;
import com.jalmeria.game.actors.Pickable;
import com.jalmeria.game.listeners.OnVideoRewardListener;
import com.jalmeria.game.listeners.VideoPopupListener;
import com.jalmeria.game.models.PickTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/**
 * Runs JalmeRia on libGDX's headless backend in a 480x800 screen, one frame of 1/30 s per render,
 * with GL calls answered by a proxy that lets shaders compile. Preferences live in the given
 * folder, so a second driver on the same folder sees what the first saved.
 */
class GameDriver implements VideoPopupListener {
    static final int W = 480, H = 800;

    final JalmeRia game = new JalmeRia(this);
    boolean backPressed, exited;
    /** Error code the next videos fail with, or null to reward them. */
    Integer videoError;
    int videosShown;

    GameDriver(final File prefsDir) {
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = -1;
        new HeadlessApplication(new ApplicationAdapter() {
        }, config) {
            @Override
            public Preferences getPreferences(String name) {
                return new HeadlessPreferences(Gdx.files.absolute(new File(prefsDir, name).getPath()));
            }

            @Override
            public void exit() {
                exited = true;
            }
        };
        Gdx.graphics = new MockGraphics() {
            public int getWidth() { return W; }
            public int getHeight() { return H; }
            public int getBackBufferWidth() { return W; }
            public int getBackBufferHeight() { return H; }
            public float getDeltaTime() { return 1 / 30f; }
        };
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[]{GL20.class}, (proxy, method, args) -> {
            if (args != null && args.length == 3 && args[2] instanceof IntBuffer
                    && ((int) args[1] == GL20.GL_COMPILE_STATUS || (int) args[1] == GL20.GL_LINK_STATUS)) {
                ((IntBuffer) args[2]).put(0, 1);
            }
            Class<?> type = method.getReturnType();
            if (type == int.class) {
                return 1;
            }
            return type == boolean.class ? (Object) false : type == float.class ? (Object) 0f : type == long.class ? (Object) 0L : null;
        });
        Gdx.input = new MockInput() {
            @Override
            public boolean isKeyJustPressed(int key) {
                return key == Input.Keys.BACK && backPressed;
            }
        };
    }

    /** The saved preferences, read anew from their file. */
    Preferences prefs() {
        return Gdx.app.getPreferences("jalmeria");
    }

    GameDriver start() {
        game.create();
        game.render();
        return this;
    }

    @Override
    public void showVideo(OnVideoRewardListener listener) {
        videosShown++;
        if (videoError == null) {
            listener.rewardPlayer();
        } else {
            listener.failedToLoad(videoError);
        }
    }

    Stage stage() {
        return game.stageManager.getStage();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.render();
        }
    }

    /** Renders until the condition holds; assets load on another thread, so this waits in real time. */
    void renderUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within a minute");
            }
            game.render();
        }
    }

    /** Touches the screen at a point in stage coordinates, as a player's tap. */
    void tap(float x, float y) {
        Vector2 screen = stage().stageToScreenCoordinates(new Vector2(x, y));
        stage().touchDown((int) screen.x, (int) screen.y, 0, Input.Buttons.LEFT);
        stage().touchUp((int) screen.x, (int) screen.y, 0, Input.Buttons.LEFT);
    }

    void tap(Actor actor) {
        Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        tap(centre.x, centre.y);
    }

    void tapPlay() {
        tap(W / 2f, H * 0.4f + 10);
    }

    void tapUnlocks() {
        tap(W / 2f, H * 0.4f - 40);
    }

    /** Saves the given points, starts, loads the menu and opens the shop, whose list it returns. */
    Object openShop(int totalPoints) {
        prefs().putInteger("totalPoints", totalPoints).flush();
        start().renderUntil(game.assetManager::isFinished);
        tapUnlocks();
        return get(menu(), "list");
    }

    /** Makes every random draw of the play stage take the last choice, so items arrive in a known order. */
    void drawLast() {
        set(play(), "randomizer", new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        });
    }

    /** Loads the menu, taps Play and renders the play stage once. */
    GameDriver toPlay() {
        renderUntil(game.assetManager::isFinished);
        tapPlay();
        game.render();
        return this;
    }

    Object menu() {
        return get(game.stageManager, "menuStage");
    }

    Object play() {
        return get(game.stageManager, "playStage");
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            Field field = field(owner.getClass(), name);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    // Reading the play stage's state.

    Actor playActor(String name) {
        return get(play(), name);
    }

    List<PickTask> tasks() {
        return get(play(), "tasks");
    }

    int points() {
        return get(play(), "points");
    }

    boolean wanted(int type) {
        for (PickTask task : tasks()) {
            if (task.type == type) {
                return true;
            }
        }
        return false;
    }

    /** Renders until an item whose type passes the filter is on the line, and returns it. */
    Pickable awaitItem(IntPredicate filter) {
        final Pickable[] found = new Pickable[1];
        renderUntil(() -> {
            List<Pickable> line = get(play(), "currentPickables");
            for (Pickable pickable : new ArrayList<>(line)) {
                if (pickable.getStage() != null && pickable.getX() > 0 && pickable.getX() < W / 2f && filter.test(pickable.getType())) {
                    found[0] = pickable;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    int pickedOf(int type) {
        int count = 0;
        for (Pickable pickable : GameDriver.<List<Pickable>>get(play(), "picked")) {
            count += pickable.getType() == type ? 1 : 0;
        }
        return count;
    }

    /** Taps an item of a task type still short of its count. */
    void pickWanted() {
        tap(awaitItem(type -> {
            for (PickTask task : tasks()) {
                if (task.type == type && pickedOf(type) < task.toPick) {
                    return true;
                }
            }
            return false;
        }));
    }

    void pickUnwanted() {
        tap(awaitItem(type -> !wanted(type)));
    }

    /** The end-of-level picture while it is on the stage, or null. */
    Actor endScreen() {
        for (Actor actor : stage().getActors()) {
            try {
                field(actor.getClass(), "val$finalStarRating");
                return actor;
            } catch (NoSuchFieldException e) {
                // not the end screen
            }
        }
        return null;
    }

    int stars() {
        return get(endScreen(), "val$finalStarRating");
    }

    void tapStartIfShown() {
        if (playActor("btnStart").isVisible()) {
            tap(playActor("btnStart"));
        }
    }

    /** Taps Start if it shows and picks every wanted item, then renders the end screen. */
    void winRound() {
        tapStartIfShown();
        while (endScreen() == null) {
            pickWanted();
            game.render();
        }
    }

    boolean won() {
        return get(endScreen(), "val$isWin");
    }

    List<Drawer> drawers() {
        List<Drawer> drawers = new ArrayList<>();
        for (Actor actor : GameDriver.<Group>get(play(), "minigameGroup").getChildren()) {
            drawers.add((Drawer) actor);
        }
        return drawers;
    }

    /** Opens two drawers one after the other, each followed by its second-long animation. */
    void open(Drawer first, Drawer second) {
        tap(first);
        frames(40);
        tap(second);
        frames(40);
    }

    /** Opens every closed pair of the minigame, then renders the end screen. */
    void winMinigame() {
        for (Drawer first : drawers()) {
            for (Drawer second : drawers()) {
                if (first != second && !first.showPickable && !second.showPickable
                        && first.getPickableType() == second.getPickableType()) {
                    open(first, second);
                }
            }
        }
        game.render();
    }

    void loseRound() {
        tapStartIfShown();
        for (int i = 0; i < 3; i++) {
            pickUnwanted();
        }
        game.render();
    }

    void pressBack() {
        backPressed = true;
        game.render();
        backPressed = false;
    }

    void tapContinue() {
        tap(W / 2f, H * 0.37f + 10);
    }

    void tapRetry() {
        tap(W * 0.55f + 10, H * 0.37f + 10);
    }

    void tapStartOver() {
        tap(W * 0.45f - 10, H * 0.37f + 10);
    }
}
