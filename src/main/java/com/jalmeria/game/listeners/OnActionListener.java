/*
 * Callback with a plain form and a form that carries an int.
 */
package com.jalmeria.game.listeners;

public interface OnActionListener {
    void action();
    void action(int data);
}
