/*
 * A drawer tile that, when tapped while closed, plays a click, fades out, swaps its drawer image
 * for the image of its hidden pickable type, fades back in and then notifies an optional listener.
 * The showPickable flag decides which texture draw() paints. The actor's color, animated by the
 * fades, tints that texture. hide() closes the drawer again at once, with no animation.
 */
package com.jalmeria.game.actors;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.jalmeria.game.constants.TexturePicker;
import com.jalmeria.game.listeners.DrawerOpenedListener;

public class Drawer extends Actor {

    /**
     * True from the midpoint of show() until hide(). The tap handler also reads it to ignore taps
     * on an open drawer.
     */
    public boolean showPickable;
    private int pickableType;
    private AssetManager assetManager;
    private float minigameWidth;
    private DrawerOpenedListener listener;

    public Drawer(final AssetManager assetManager) {
        this.assetManager = assetManager;
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Taps on an open or opening drawer get no sound and no animation. True is still
                // returned, so the touch is consumed here.
                if (!showPickable && !hasActions()) {
                    assetManager.get("sounds/click.mp3", Sound.class).play();
                    show();
                }
                return true;
            }
        });
    }

    public void setListener(DrawerOpenedListener listener) {
        this.listener = listener;
    }

    public void setPickableType(int type) {
        pickableType = type;
    }

    public void hide() {
        showPickable = false;
    }

    public void show() {
        // Each fade takes 0.5 s, so the image swap happens while the tile is fully faded out. The
        // listener hears of it only after about one second, once the tile is fully visible again.
        addAction(Actions.sequence(Actions.fadeOut(0.5f), new Action() {
            @Override
            public boolean act(float delta) {
                showPickable = true;
                return true;
            }
        }, Actions.fadeIn(0.5f), new Action() {
            @Override
            public boolean act(float delta) {
                if (listener != null) {
                    listener.drawerOpened(Drawer.this);
                }
                return true;
            }
        }));
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Both textures are fetched every frame. The pickable path comes from TexturePicker, so
        // pickableType must map to a loaded texture even while the drawer is closed.
        Texture drawer = assetManager.get("drawer.png", Texture.class);
        Texture pickable = assetManager.get(TexturePicker.getTextureForPickable(pickableType), Texture.class);
        Color oc = batch.getColor();
        batch.setColor(getColor());
        batch.draw(showPickable ? pickable : drawer, getX(), getY(), getWidth(), getHeight());
        batch.setColor(oc);
    }

    public int getPickableType() {
        return pickableType;
    }
}
