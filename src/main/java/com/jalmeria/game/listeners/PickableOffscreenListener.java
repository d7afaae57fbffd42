/*
 * Abstract single-callback base whose subclasses implement wentOffscreen.
 */
package com.jalmeria.game.listeners;

public abstract class PickableOffscreenListener {
    public abstract void wentOffscreen();
}
