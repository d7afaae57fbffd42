/*
 * Plays the game's jobs end to end through GameDriver: the menu-to-play switch, a round with its
 * task card and scoring, winning, losing, peeks, the drawer minigame, the shop, the back key and
 * resuming saved progress. Each test reads game state by reflection on the stages' fields and taps
 * fixed stage coordinates, so renamed fields or moved buttons break these tests. The driver
 * answers each video request at once, rewarding it unless videoError holds an error code.
 */
package com.jalmeria.game;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.jalmeria.game.actors.Drawer;
import com.jalmeria.game.actors.Pickable;
import com.jalmeria.game.actors.Unlockable;
import com.jalmeria.game.constants.PickableType;
import com.jalmeria.game.models.PickTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static com.jalmeria.game.GameDriver.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test a job of the game, each played through JalmeRia as the desktop launcher starts it.
 */
class JobsTest {
    /**
     * JUnit gives each test its own empty folder, and GameDriver keeps preferences there, so every
     * test starts as a new player with nothing saved unless it writes preferences itself.
     */
    @TempDir
    File dir;

    /**
     * The first tap comes while assets are still loading on another thread; stage 1 is the menu
     * and stage 2 the play stage.
     */
    @Test
    void menuIgnoresPlayUntilLoadedThenOpensThePlayStage() {
        GameDriver driver = new GameDriver(dir).start();
        driver.tapPlay();
        driver.game.render();
        assertEquals(1, driver.game.stageManager.getActiveStage());

        // Only after the asset manager reports finished does the same tap switch stages.
        driver.renderUntil(driver.game.assetManager::isFinished);
        driver.tapPlay();
        driver.game.render();
        assertEquals(2, driver.game.stageManager.getActiveStage());
    }

    /**
     * Level 1 for a new player draws a single task, and no item may enter the line while the card
     * is up.
     */
    @Test
    void roundShowsTheTaskCardThenScoresTappedItems() {
        GameDriver driver = new GameDriver(dir).start().toPlay();
        List<PickTask> tasks = driver.tasks();
        assertEquals(1, tasks.size());
        assertTrue(driver.playActor("startGraphic").isVisible());
        // Sixty frames at 1/30 s each is two seconds of waiting with the card shown.
        driver.frames(60);
        assertTrue(GameDriver.<List<Pickable>>get(driver.play(), "currentPickables").isEmpty());

        driver.tap(driver.playActor("btnStart"));
        assertFalse(driver.playActor("startGraphic").isVisible());
        assertFalse(driver.playActor("btnStart").isVisible());

        // An unwanted item costs 25 points (0 − 25 = −25) and a wanted one then adds 20 (−25 + 20
        // = −5).
        driver.pickUnwanted();
        assertEquals(-25, driver.points());
        Pickable wanted = driver.awaitItem(driver::wanted);
        driver.tap(wanted);
        assertEquals(-5, driver.points());
        // Twenty frames give the tapped item time to travel; the test expects it to rest in cart
        // slot index 1, within half a pixel.
        driver.frames(20);
        Vector2 secondSlot = GameDriver.<List<Vector2>>get(driver.play(), "cartProductLocations").get(1);
        assertEquals(secondSlot.x, wanted.getX(), 0.5f);
        assertEquals(secondSlot.y, wanted.getY(), 0.5f);
    }

    /**
     * Runs levels 1 to 4: two item rounds, the drawer minigame on level 3, and a fourth round,
     * with no mistakes so the first win rates three stars.
     */
    @Test
    void winRatesStarsContinuesAndAsksForAVideoAfterFourEndedLevels() {
        GameDriver driver = new GameDriver(dir).start().toPlay();
        driver.winRound();
        assertTrue(driver.won());
        assertEquals(3, driver.stars());
        int points = driver.points();
        assertTrue(points > 0);

        // Continue saves the next level and the round's points as the total, clears the end screen
        // and brings Start back for the next card.
        driver.tapContinue();
        assertEquals(2, driver.prefs().getInteger("level"));
        assertEquals(points, driver.prefs().getInteger("totalPoints"));
        assertNull(driver.endScreen());
        assertTrue(driver.playActor("btnStart").isVisible());

        driver.winRound();
        driver.tapContinue();
        driver.winMinigame();
        driver.tapContinue();
        driver.winRound();
        // No video is asked for through the first three Continues; the fourth ended level's
        // Continue asks for one, and with the driver rewarding it the saved level moves on to 5.
        assertEquals(0, driver.videosShown);
        driver.tapContinue();
        assertEquals(1, driver.videosShown);
        assertEquals(5, driver.prefs().getInteger("level"));
    }

    @Test
    void loseAsksForAVideoToRetryOrStartsOver() {
        GameDriver driver = new GameDriver(dir).start().toPlay();
        // Three unwanted picks end the round as a loss rated zero stars.
        driver.loseRound();
        assertFalse(driver.won());
        assertEquals(0, driver.stars());

        // With error code 3, the video fails: the heading shows the load failure, the end screen
        // stays, and the level in play remains 1.
        driver.videoError = 3;
        driver.tapRetry();
        assertEquals(1, driver.videosShown);
        assertEquals("Failed to load video.", get(driver.playActor("headingActor"), "text"));
        assertNotNull(driver.endScreen());
        assertEquals(1, (int) get(driver.play(), "level"));

        // A rewarded retry closes the end screen and saves level 2; the hit test checks that no
        // actor answers a touch at x 50 on the buttons' row.
        driver.videoError = null;
        driver.tapRetry();
        assertEquals(2, driver.videosShown);
        assertNull(driver.endScreen());
        assertNull(driver.stage().hit(50, GameDriver.H * 0.37f + 10, true), "start over stays");
        assertEquals(2, driver.prefs().getInteger("level"));

        // Start over asks for no video, so the count stays at 2, and it saves level 1 again.
        driver.loseRound();
        driver.tapStartOver();
        assertEquals(2, driver.videosShown);
        assertNull(driver.endScreen());
        assertEquals(1, driver.prefs().getInteger("level"));
        assertTrue(driver.playActor("btnStart").isVisible());
    }

    /**
     * Covers a peek before Start, a timed peek after Start, the out-of-peeks prompt answered by a
     * video and by Cancel, and a peek cut short by a win.
     */
    @Test
    void peekShowsTheCardAndVideosOrCancelAnswerTheOutOfPeeksPrompt() {
        GameDriver driver = new GameDriver(dir).start().toPlay();
        Actor peek = driver.playActor("btnPeek");
        Actor prompt = driver.playActor("getPeeks");
        Actor card = driver.playActor("startGraphic");

        // After 65 frames, over two seconds, the card is still up and one peek is counted left,
        // the same count the next peek after Start spends down to 0.
        driver.tap(peek);
        driver.frames(65);
        assertTrue(card.isVisible(), "a peek before Start leaves the card");
        assertEquals(1, (int) get(driver.play(), "peeksLeft"));

        // The spent peek is saved at once; the card shows for between 55 and 65 frames, about 1.8
        // to 2.2 seconds, then hides while the peek button stays visible.
        driver.tap(driver.playActor("btnStart"));
        driver.tap(peek);
        assertEquals(0, driver.prefs().getInteger("peeksLeft", -1));
        assertTrue(card.isVisible());
        driver.frames(55);
        assertTrue(card.isVisible());
        driver.frames(10);
        assertFalse(card.isVisible());
        assertTrue(peek.isVisible());

        // With no peeks left, a peek opens the prompt instead of the card; Get More shows one
        // video, whose reward closes the prompt and gives one peek.
        driver.tap(peek);
        assertTrue(prompt.isVisible());
        assertFalse(card.isVisible());
        driver.tap(driver.playActor("btnGetMore"));
        assertEquals(1, driver.videosShown);
        assertFalse(prompt.isVisible());
        assertEquals(1, (int) get(driver.play(), "peeksLeft"));

        // Lowering the task to one item makes the next wanted tap win the round while the peek
        // just started is still showing its card.
        driver.tasks().get(0).toPick = 1;
        Pickable last = driver.awaitItem(driver::wanted);
        driver.tap(peek);
        driver.tap(last);
        driver.game.render();
        driver.tapContinue();
        driver.frames(65);
        assertTrue(card.isVisible(), "a peek cut short by the win leaves the next card");
        // The earned peek went on the cut-short reveal, so this peek opens the prompt again, and
        // Cancel closes it with no video.
        driver.tap(driver.playActor("btnStart"));
        driver.tap(peek);
        assertTrue(prompt.isVisible());
        driver.tap(driver.playActor("btnCancel"));
        assertFalse(prompt.isVisible());
        assertFalse(driver.playActor("btnGetMore").isVisible());
        assertTrue(peek.isVisible());
        assertEquals(1, driver.videosShown);
    }

    /**
     * Two won rounds lead to level 3, which lays out the drawers instead of an item line.
     */
    @Test
    void thirdRoundIsTheDrawerMinigame() {
        GameDriver driver = new GameDriver(dir).start().toPlay();
        driver.winRound();
        driver.tapContinue();
        driver.winRound();
        driver.tapContinue();

        List<Drawer> drawers = driver.drawers();
        // Sixteen drawers hold eight types, each exactly twice, and the minigame has no Start
        // button.
        assertEquals(16, drawers.size());
        Map<Integer, Integer> counts = new HashMap<>();
        for (Drawer drawer : drawers) {
            counts.merge(drawer.getPickableType(), 1, Integer::sum);
        }
        assertEquals(8, counts.size());
        assertEquals(new HashSet<>(List.of(2)), new HashSet<>(counts.values()));
        assertFalse(driver.playActor("btnStart").isVisible());

        int points = driver.points();
        Drawer first = drawers.get(0);
        Drawer other = drawers.stream().filter(d -> d.getPickableType() != first.getPickableType()).findFirst().get();
        // Opening two drawers of different types closes both again and scores nothing.
        driver.open(first, other);
        assertFalse(first.showPickable);
        assertFalse(other.showPickable);
        assertEquals(points, driver.points());

        Drawer twin = drawers.stream().filter(d -> d != first && d.getPickableType() == first.getPickableType()).findFirst().get();
        // Tapping the same drawer twice must not count as a pair; opening its twin afterwards
        // pairs them for 50 points, and the round goes on.
        driver.tap(first);
        driver.tap(first);
        driver.frames(40);
        assertEquals(points, driver.points(), "one drawer tapped twice is no pair");
        driver.tap(twin);
        driver.frames(40);
        assertTrue(first.showPickable && twin.showPickable);
        assertEquals(points + 50, driver.points());
        assertNull(driver.endScreen());

        // Opening the remaining seven pairs wins; 8 pairs × 50 = 400 points over the starting
        // points are saved as the total.
        driver.winMinigame();
        assertTrue(driver.won());
        assertEquals(points + 400, driver.prefs().getInteger("totalPoints"));
    }

    /**
     * The first tile's price is 200 (599 − 200 = 399), and the second tile costs more than the 399
     * left, so its tap changes neither points nor the unlocked list.
     */
    @Test
    void unlockTakesItsPriceOnlyWhenAffordableAndTheItemThenArrives() {
        GameDriver driver = new GameDriver(dir);
        Object list = driver.openShop(599);
        List<Actor> buttons = get(list, "unlockBtns");
        List<Unlockable> tiles = get(list, "unlockables");
        assertTrue(tiles.get(0).isVisible());

        driver.tap(buttons.get(0));
        assertTrue(tiles.get(0).isUnlocked());
        assertEquals(399, driver.prefs().getInteger("totalPoints"));
        assertEquals("" + PickableType.ORANGE, driver.prefs().getString("unlocked"));

        driver.tap(buttons.get(1));
        assertFalse(tiles.get(1).isUnlocked());
        assertEquals(399, (int) get(list, "totalPointsAmount"));
        assertEquals(399, driver.prefs().getInteger("totalPoints"));
        assertEquals("" + PickableType.ORANGE, driver.prefs().getString("unlocked"));

        // After the shop closes, every random draw takes its last choice, and the first item to
        // arrive is the unlocked orange.
        driver.tap(get(list, "btnCancel"));
        assertFalse(tiles.get(0).isVisible());
        driver.tapPlay();
        driver.game.render();
        driver.drawLast();
        driver.tap(driver.playActor("btnStart"));
        assertEquals(PickableType.ORANGE, driver.awaitItem(type -> true).getType());
    }

    /**
     * The first back press on the play stage returns to the menu; the second, on the menu, exits
     * the application.
     */
    @Test
    void backReturnsToTheMenuThenExits() {
        GameDriver driver = new GameDriver(dir).start().toPlay();
        driver.pressBack();
        assertEquals(1, driver.game.stageManager.getActiveStage());
        assertFalse(driver.exited);
        driver.pressBack();
        assertTrue(driver.exited);
    }

    /**
     * A first driver buys the first tile, spends a peek and wins level 1, saving everything to the
     * shared folder.
     */
    @Test
    void newGameStartsWhereTheSavedOneStopped() {
        GameDriver first = new GameDriver(dir);
        Object list = first.openShop(300);
        first.tap(GameDriver.<List<Actor>>get(list, "unlockBtns").get(0));
        first.tap(get(list, "btnCancel"));
        first.tapPlay();
        first.game.render();
        first.tap(first.playActor("btnStart"));
        first.tap(first.playActor("btnPeek"));
        first.winRound();
        first.tapContinue();
        int points = first.points();

        // A second driver on the same folder reads back the saved total points, the unlocked tile,
        // level 2, zero peeks and the points shown in play.
        GameDriver second = new GameDriver(dir).start();
        second.renderUntil(second.game.assetManager::isFinished);
        second.tapUnlocks();
        list = get(second.menu(), "list");
        assertEquals(points, (int) get(list, "totalPointsAmount"));
        assertTrue(GameDriver.<List<Unlockable>>get(list, "unlockables").get(0).isUnlocked());
        second.tap(get(list, "btnCancel"));
        second.tapPlay();
        second.game.render();
        assertEquals(2, (int) get(second.play(), "level"));
        assertEquals(0, (int) get(second.play(), "peeksLeft"));
        assertEquals(points, second.points());
    }
}
