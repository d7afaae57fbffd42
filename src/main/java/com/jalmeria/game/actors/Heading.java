/*
 * A heading text that pops up when set and vanishes after a short pause. setText() restarts a
 * one-second delay, a half-second shrink and a hide. Scaling is redirected from the actor to its
 * font, so the shrink animation resizes the drawn text itself.
 */
package com.jalmeria.game.actors;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.jalmeria.game.constants.TextColors;

public class Heading extends Actor {

    private AssetManager assetManager;
    private BitmapFont font;
    private String text;

    public Heading(AssetManager assetManager) {
        this.assetManager = assetManager;
        font = assetManager.get("headingFont.ttf", BitmapFont.class);
        font.getData().markupEnabled = true;
    }

    public void setText(String text) {
        this.text = text;
        // A running blink is dropped, so its end neither hides the new text nor resets its scale.
        clearActions();
        setScale(1, 1);
        setVisible(true);
        blink();
    }

    private void blink() {
        // Shrinking by -1 over 0.5 s takes the font from scale 1 toward 0, and the clamp in
        // scaleBy stops it at 0.01. The trailing action then hides the text and restores scale 1
        // for the next setText().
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
        font.getData().setScale(newScaleX > 0 ? newScaleX : 0.01f, newScaleY > 0 ? newScaleY : 0.01f);
    }

    @Override
    public void setScale(float x, float y) {
        font.getData().setScale(x, y);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (isVisible()) {
            // The text is centred and wrapped within the actor width. Concatenating with an empty
            // string turns a null text into "null" rather than throwing.
            font.draw(batch, TextColors.getColored("" + text, TextColors.WHITE), getX(), getY(), getWidth(), 1, true);
        }
    }
}
