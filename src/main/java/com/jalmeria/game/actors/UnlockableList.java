/*
 * Builds and owns the actors of an unlock screen and adds them straight to the given stage: a
 * total-points label, a cancel button, and a grid of Unlockable tiles with an unlock button under
 * each. It is not an actor itself, and showList() drives the visibility of every part. The point
 * balance lives in totalPointsAmount. The label reads this balance every frame, and the unlock
 * buttons spend it. An unlock reports the unlocked type through onUnlocked, and a tap on cancel
 * calls onCanceled.
 */
package com.jalmeria.game.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.jalmeria.game.constants.TextColors;
import com.jalmeria.game.listeners.OnActionListener;

import java.util.ArrayList;

public class UnlockableList {

    /**
     * Holds the list last passed to setUnlocked() itself, not a copy.
     */
    ArrayList<Integer> unlocked = new ArrayList<>();
    /**
     * uS is the tile size, a quarter of the screen width. x is the left margin of the grid.
     */
    float uS = Gdx.graphics.getWidth() * 0.25f;
    float x = Gdx.graphics.getWidth() * 0.12f;
    private ArrayList<Unlockable> unlockables = new ArrayList<>();
    /**
     * Runs parallel to unlockables: the button at index i belongs to tile i, and showList() relies
     * on that order.
     */
    ArrayList<Actor> unlockBtns = new ArrayList<>();
    int totalPointsAmount;
    Actor totalPoints;
    Actor btnCancel;

    public UnlockableList(final AssetManager assetManager, Stage stage, int total, int starting, float y, final OnActionListener onCanceled, final OnActionListener onUnlocked) {

        int index = 0;
        int row = 0;
        int totalItems = 1;
        final int basePoints = 200;
        // Markup is switched on for both small fonts, which the label and the tile prices draw
        // with. The local variable is only a handle for doing that.
        BitmapFont font = assetManager.get("smallFont.ttf", BitmapFont.class);
        font.getData().markupEnabled = true;
        font = assetManager.get("smallFontBordered.ttf", BitmapFont.class);
        font.getData().markupEnabled = true;

        final Texture btnTexture = assetManager.get("btn_unlock.png", Texture.class);
        float ratio = (float) btnTexture.getWidth() / btnTexture.getHeight();
        final float btnW = uS;
        final float btnH = btnW / ratio;

        final Texture cancelTxt = assetManager.get("btn_cancel.png", Texture.class);
        final float cancelW = Gdx.graphics.getWidth() * 0.4f;
        final float cancelH = cancelW / ((float) cancelTxt.getWidth() / cancelTxt.getHeight());
        final float cancelX = (Gdx.graphics.getWidth() - cancelW) * 0.5f;
        final float cancelY = (Gdx.graphics.getHeight() * 0.04f);

        totalPointsAmount = 0;
        totalPoints = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                    BitmapFont font = assetManager.get("smallFontBordered.ttf", BitmapFont.class);
                    font.draw(batch, TextColors.getColored("TOTAL POINTS: " + totalPointsAmount , TextColors.WHITE), getX(), getY(), getWidth(), 1, true);
                }
            }
        };
        // The label sits 1.1 tile sizes above y and has zero height. Only after the label is
        // placed is y lowered by 2% of the screen height for the grid.
        totalPoints.setBounds(x, y+ uS*1.1f, uS * 3, 0);
        stage.addActor(totalPoints);
        y -= Gdx.graphics.getHeight() * 0.02f;

        btnCancel = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                if (isVisible()) {
                batch.draw(cancelTxt, getX(), getY(), getWidth(), getHeight());
                }
            }
        };
        btnCancel.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                assetManager.get("sounds/click.mp3", Sound.class).play();
                onCanceled.action();
                return true;
            }
        });
        btnCancel.setBounds(cancelX, cancelY, cancelW, cancelH);
        stage.addActor(btnCancel);

        // Types run from starting to starting + total - 1, and prices rise by 200 per tile: 200,
        // 400, 600 and so on. Tiles fill three columns per row, and each row sits 1.4 tile sizes
        // below the last. For example, starting 5 with total 4 places types 5 to 7 in row 0 and
        // type 8 at column 0 of row 1.
        for (int i = starting; i < starting + total; i++) {
            final Unlockable unlockable = new Unlockable(assetManager, i, basePoints * totalItems);
            unlockable.setBounds(x + uS * index, y - row * (uS * 1.4f), uS, uS);
            unlockable.setVisible(false);

            final Actor unlockBtn = new Actor() {
                @Override
                public void draw(Batch batch, float parentAlpha) {
                    if (isVisible()) {
                        batch.draw(btnTexture, getX(), getY(), getWidth(), getHeight());
                    }
                }
            };
            // The button's top edge sits 0.1 button heights below its tile's bottom edge.
            unlockBtn.setBounds(x + uS * index, y - row * (uS * 1.4f) - btnH * 1.1f, btnW, btnH);
            final int type = i;

            unlockBtn.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // An exact balance is enough: with 400 points, a 400-point tile unlocks and
                    // leaves 0. With too few points the button plays a click and shakes the label
                    // five times, about one second in all.
                    if (totalPointsAmount < unlockable.getPrice()) {
                        assetManager.get("sounds/click.mp3", Sound.class).play();
                        totalPoints.addAction(Actions.repeat(5, Actions.sequence(Actions.moveBy(Gdx.graphics.getWidth() * 0.008f, 0, 0.1f), Actions.moveBy(-Gdx.graphics.getWidth() * 0.008f, 0, 0.1f))));
                    } else {
                        unlockable.setUnlocked(true);
                        unlockBtn.setVisible(false);
                        totalPointsAmount -= unlockable.getPrice();
                        assetManager.get("sounds/pop.mp3", Sound.class).play();
                        onUnlocked.action(type);
                    }
                    return true;
                }
            });

            stage.addActor(unlockable);
            stage.addActor(unlockBtn);

            unlockables.add(unlockable);
            unlockBtns.add(unlockBtn);

            index++;
            totalItems++;

            if (index > 2) {
                row++;
                index = 0;
            }
        }
    }

    /**
     * Only marks tiles as unlocked; tiles whose type is absent from data keep their current state.
     */
    public void setUnlocked(ArrayList<Integer> data) {
        unlocked = data;
        for (Unlockable unlockable : unlockables) {
            for (Integer id : unlocked) {
                if (id == unlockable.getType()) {
                    unlockable.setUnlocked(true);
                    break;
                }
            }
        }
    }

    public void clearUnlocked() {
        // Because setUnlocked() keeps the given list itself, this also empties the caller's list.
        unlocked.clear();
        for (Unlockable unlockable : unlockables) {
            unlockable.setUnlocked(false);
        }
    }

    public void setTotalPointsAmount(int amount) {
        // The label shows the new amount on its next draw.
        totalPointsAmount = amount;
    }

    public void showList(boolean show) {
        int index = 0;
        for (Unlockable unlockable : unlockables) {
            unlockable.setVisible(show);
            // A button shows only while the list is shown and its tile is still locked.
            unlockBtns.get(index).setVisible(unlockable.isUnlocked() ? false : show);
            index++;
        }
        totalPoints.setVisible(show);
        btnCancel.setVisible(show);
    }

    public int getTotalPointsAmount() {
        return totalPointsAmount;
    }
}
