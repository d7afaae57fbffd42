/*
 * A collectible item that hops to the right across the screen until it is picked or passes the
 * right screen edge. Its size is fixed at construction from the screen height and the texture
 * aspect, and getWidth()/getHeight() return those fixed values. startPickable() runs the endless
 * hop loop. pickToPosition() cancels that loop and flies the item to a target while shrinking it.
 */
package com.jalmeria.game.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.jalmeria.game.constants.PickableMovement;
import com.jalmeria.game.constants.TexturePicker;
import com.jalmeria.game.listeners.PickableOffscreenListener;

public class Pickable extends Actor {

    private int type;
    private boolean isPicked;

    private AssetManager assetManager;
    private Texture texture;
    float speed = 0.4f;
    private float height;
    private float width;

    public Pickable(AssetManager assetManager, int type) {
        this.type = type;
        this.assetManager = assetManager;
        texture = assetManager.get(TexturePicker.getTextureForPickable(type), Texture.class);
        float ratio = (float) texture.getWidth() / texture.getHeight();
        // Example: a 1080 px tall screen gives a height of 162 px, and a 200x100 texture (ratio 2)
        // then gives a width of 324 px.
        height = Gdx.graphics.getHeight() * 0.15f;
        width = height * ratio;
        setWidth(width);
        setHeight(height);
    }

    public int getType() {
        return type;
    }

    public boolean isPicked() {
        return isPicked;
    }

    public void pickToPosition(float x, float y) {
        isPicked = true;
        clearActions();
        // Clearing first stops the hop loop, so the offscreen check no longer runs and a picked
        // item never calls the listener. The scale goes from 1 to 0.5 if it started at 1.
        addAction(Actions.parallel(Actions.moveTo(x, y, 0.5f), Actions.scaleBy(-0.5f, -0.5f, 0.5f)));
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void startPickable(final PickableOffscreenListener listener) {
        // The durations are computed from speed at this call, so setSpeed() afterwards does not
        // change a running loop. Each cycle rises and falls by 30% of the height, advances 2 ×
        // STEP_X and lasts speed seconds.
        addAction(Actions.repeat(-1, Actions.sequence(
                Actions.moveBy(PickableMovement.STEP_X, getHeight() * 0.3f, speed * 0.5f),
                Actions.moveBy(PickableMovement.STEP_X, - getHeight() * 0.3f, speed * 0.5f),
                new Action() {
            @Override
            public boolean act(float delta) {
                if (getX() > Gdx.graphics.getWidth()) {
                    clearActions();
                    remove();
                    listener.wentOffscreen();
                }
                return true;
            }
        })));
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.draw(texture, getX(), getY(), getWidth() * getScaleX(), getHeight() * getScaleY());
    }
}
