/*
 * A blinking score delta. setPointTransaction() shows the value, waits one second, shrinks it over
 * half a second and then hides it. Scaling is applied to the font rather than the actor, so the
 * shrink animation changes the drawn size of the number.
 */
package com.jalmeria.game.actors;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.jalmeria.game.constants.TextColors;

public class Points extends Actor {

    private int pointTransaction = 0;
    private AssetManager assetManager;
    private BitmapFont font;

    public Points(AssetManager assetManager) {
        this.assetManager = assetManager;
        font = assetManager.get("pointsFont.ttf", BitmapFont.class);
        font.getData().markupEnabled = true;
    }

    public void setPointTransaction(int points) {
        pointTransaction = points;
        // A running blink is dropped, so its end neither hides the new value nor resets its scale.
        clearActions();
        setScale(1, 1);
        setVisible(true);
        blink();
    }

    private void blink() {
        addAction(Actions.sequence(Actions.delay(1,Actions.scaleBy(-1, -1, 0.5f)), new Action() {
            @Override
            public boolean act(float delta) {
                setVisible(false);
                setScale(1, 1);
                return true;
            }
        }));
    }

    @Override
    public void scaleBy(float scaleX, float scaleY) {
        float newScaleX = font.getData().scaleX + scaleX;
        float newScaleY = font.getData().scaleY + scaleY;
        // The blink shrinks by -1 from scale 1, which would reach 0. The clamp stops it at 0.01
        // instead, so the scale never reaches zero or goes negative.
        font.getData().setScale(newScaleX > 0 ? newScaleX : 0.01f, newScaleY > 0 ? newScaleY : 0.01f);
    }

    @Override
    public void setScale(float x, float y) {
        font.getData().setScale(x, y);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (isVisible()) {
            // Positive values use the MATCH color, while zero and negative values both use
            // UNMATCH. The number is centred and wrapped within the actor width.
            font.draw(batch, TextColors.getColored("" + pointTransaction, pointTransaction > 0 ? TextColors.MATCH : TextColors.UNMATCH), getX(), getY(), getWidth(), 1, true);
        }
    }
}
