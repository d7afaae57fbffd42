/*
 * Horizontal step of 14% of screen width, computed once at class load.
 */
package com.jalmeria.game.constants;

import com.badlogic.gdx.Gdx;

public class PickableMovement {

    public static float STEP_X = Gdx.graphics.getWidth() * 0.14f;
}
