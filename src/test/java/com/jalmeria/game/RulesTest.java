/*
 * Checks the game rules that JobsTest relies on, each at a level chosen by writing it to the
 * preferences before start: task counts and sizes per level band, item speed at high levels, which
 * types a new player meets, the longest run of unwanted items, mistake counting with star ratings,
 * and the exact unlock price. Some tests replace the drawn tasks or force the random draw to its
 * last choice.
 */
package com.jalmeria.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.jalmeria.game.actors.Pickable;
import com.jalmeria.game.constants.PickableType;
import com.jalmeria.game.models.PickTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import static com.jalmeria.game.GameDriver.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules that the jobs rest on: how many tasks a level draws, which items arrive, how mistakes
 * are counted and rated, and the unlock price check.
 */
class RulesTest {
    /**
     * One folder per test is shared by every playAtLevel call in it, and each call overwrites the
     * saved level first.
     */
    @TempDir
    File dir;

    /**
     * The level is flushed before start so the play stage is built at that level.
     */
    private GameDriver playAtLevel(int level) {
        GameDriver driver = new GameDriver(dir);
        driver.prefs().putInteger("level", level).flush();
        return driver.start().toPlay();
    }

    @Test
    void taskCountFollowsTheLevelBands() {
        // Pairs of level and expected task count: level 2 gives 1 task, levels 3 to 9 give 2,
        // levels 10 to 29 give 3 and level 30 gives 4. Each task asks for 1 to 2 items below level
        // 15 and up to 4 from level 15 on.
        int[][] bands = {{2, 1}, {3, 2}, {9, 2}, {10, 3}, {14, 3}, {29, 3}, {30, 4}};
        for (int[] band : bands) {
            List<PickTask> tasks = playAtLevel(band[0]).tasks();
            assertEquals(band[1], tasks.size(), "tasks at level " + band[0]);
            Set<Integer> types = new HashSet<>();
            for (PickTask task : tasks) {
                types.add(task.type);
                assertTrue(task.toPick >= 1 && task.toPick <= (band[0] < 15 ? 2 : 4));
            }
            // One type per task, so there are no duplicate types in a level.
            assertEquals(tasks.size(), types.size());
        }
    }

    @Test
    void itemsKeepHoppingPastLevelForty() {
        // At level 50, items must still move along the line with a speed above zero.
        GameDriver driver = playAtLevel(50);
        driver.tap(driver.playActor("btnStart"));
        assertTrue((float) get(driver.awaitItem(type -> true), "speed") > 0);
    }

    @Test
    void newPlayerMeetsOnlyTheTypesBelowTheShop() {
        // With no unlocks and every draw on its last choice, the first item is ONION; JobsTest
        // sees ORANGE there after an unlock.
        GameDriver driver = playAtLevel(1);
        driver.drawLast();
        driver.tap(driver.playActor("btnStart"));
        assertEquals(PickableType.ONION, driver.awaitItem(type -> true).getType());
    }

    @Test
    void thirdItemAfterTwoUnwantedOnesIsWanted() {
        GameDriver driver = playAtLevel(1);
        driver.tap(driver.playActor("btnStart"));
        List<Integer> arrivals = new ArrayList<>();
        // An identity set counts each item object once as it stays on the line across frames,
        // whatever its equals method says.
        Set<Pickable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        driver.renderUntil(() -> {
            for (Pickable pickable : GameDriver.<List<Pickable>>get(driver.play(), "currentPickables")) {
                if (seen.add(pickable)) {
                    arrivals.add(pickable.getType());
                }
            }
            return arrivals.size() >= 30;
        });
        // The run resets on each wanted item; in 30 arrivals a run of two unwanted items must
        // occur and never a run of three.
        int run = 0;
        int longest = 0;
        for (int type : arrivals) {
            run = driver.wanted(type) ? 0 : run + 1;
            longest = Math.max(longest, run);
        }
        assertEquals(2, longest, "longest run of unwanted items in " + arrivals);
    }

    @Test
    void eachItemBeyondATaskCountsOneMistake() {
        GameDriver driver = playAtLevel(1);
        List<PickTask> tasks = driver.tasks();
        // Replaces the drawn task with tomato ×1 and apple ×2, so a second tomato exceeds its
        // count.
        tasks.clear();
        tasks.add(task(PickableType.TOMATO, 1));
        tasks.add(task(PickableType.APPLE, 2));
        driver.tap(driver.playActor("btnStart"));

        // The extra tomato counts one mistake without ending the round; winning afterwards rates 2
        // stars, against 3 for a flawless win.
        driver.tap(driver.awaitItem(type -> type == PickableType.TOMATO));
        driver.tap(driver.awaitItem(type -> type == PickableType.TOMATO));
        driver.game.render();
        assertNull(driver.endScreen());
        assertEquals(1, (int) get(driver.play(), "mistakes"));

        driver.winRound();
        assertTrue(driver.won());
        assertEquals(2, driver.stars());
    }

    /**
     * Two unwanted picks are two mistakes, and the round won afterwards rates one star.
     */
    @Test
    void twoMistakesLeaveOneStar() {
        GameDriver driver = playAtLevel(1);
        driver.tap(driver.playActor("btnStart"));
        driver.pickUnwanted();
        driver.pickUnwanted();
        driver.winRound();
        assertTrue(driver.won());
        assertEquals(1, driver.stars());
    }

    /**
     * With exactly 200 points the first tile unlocks, leaving 0; the default of −1 makes a missing
     * key fail instead of reading as 0.
     */
    @Test
    void unlockSucceedsAtExactlyItsPrice() {
        GameDriver driver = new GameDriver(dir);
        Object list = driver.openShop(200);
        driver.tap(GameDriver.<List<Actor>>get(list, "unlockBtns").get(0));
        assertEquals(0, driver.prefs().getInteger("totalPoints", -1));
        assertEquals("" + PickableType.ORANGE, driver.prefs().getString("unlocked"));
    }

    /**
     * Builds a task by hand for tests that replace the drawn tasks.
     */
    private static PickTask task(int type, int toPick) {
        PickTask task = new PickTask();
        task.type = type;
        task.toPick = toPick;
        return task;
    }
}
