/*
 * A shop tile for one pickable type. It paints a background, the item image (or a placeholder
 * while locked) and, while locked, its price. setUnlocked() swaps the texture. draw() lays out the
 * image and text each frame relative to the actor's scaled bounds.
 */
package com.jalmeria.game.actors;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.jalmeria.game.constants.TextColors;
import com.jalmeria.game.constants.TexturePicker;

public class Unlockable extends Actor {

    private AssetManager assetManager;
    private int type;
    private boolean isUnlocked;
    private float height;
    private float width;
    private int price;

    private Texture bgTexture;
    private Texture texture;

    public int getType() {
        return type;
    }

    public Unlockable(AssetManager assetManager, int type, int price) {
        this.type = type;
        this.assetManager = assetManager;
        this.price = price;
        bgTexture = assetManager.get("unlock_bg.png", Texture.class);

        // isUnlocked is still false at this point, so a new tile always starts with the
        // placeholder texture until setUnlocked(true) is called.
        if (isUnlocked) {
            texture = assetManager.get(TexturePicker.getTextureForPickable(type), Texture.class);
        } else {
            texture = assetManager.get("unknown_item.png", Texture.class);
        }

        setWidth(width);
        setHeight(height);
    }

    public int getPrice() {
        return price;
    }

    public void setUnlocked(boolean isUnlocked) {
        this.isUnlocked = isUnlocked;
        if (isUnlocked) {
            texture = assetManager.get(TexturePicker.getTextureForPickable(type), Texture.class);
        } else {
            texture = assetManager.get("unknown_item.png", Texture.class);
        }
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (!isVisible()) {
            return;
        }
        batch.draw(bgTexture, getX(), getY(), getWidth() * getScaleX(), getHeight() * getScaleY());

        float ratio = (float) texture.getWidth() / texture.getHeight();
        // These fields are recomputed every frame and do not change the actor's own size. Example:
        // 200x200 bounds at scale 1 with a 64x32 texture give a height of 80, a width of 160 and
        // an x offset of 20, which centres the image.
        height = getHeight() * getScaleY() * 0.4f;
        width = height * ratio;

        batch.draw(texture, getX() + (getWidth() * getScaleX() - width) * 0.5f, getY() + getHeight() * getScaleY() * 0.4f, width, height);
        BitmapFont font = assetManager.get("smallFont.ttf", BitmapFont.class);
        // The price is centred at a quarter of the tile height. An unlocked tile draws an empty
        // string.
        font.draw(batch, TextColors.getColored(isUnlocked ? "" : "" + price, TextColors.DEFAULT), getX(), getY() + getHeight() * getScaleY() * 0.25f, getWidth() * getScaleX(), 1, true);
    }
}
