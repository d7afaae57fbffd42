/*
 * Plain record pairing an item type code with a count to pick.
 */
package com.jalmeria.game.models;

public class PickTask {
    public int type;
    public int toPick;
}
