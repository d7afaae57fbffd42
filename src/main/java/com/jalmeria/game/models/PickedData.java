/*
 * Plain record of an item type code, a picked count and a matched flag.
 */
package com.jalmeria.game.models;

public class PickedData {
    public int type;
    public int picked;
    public boolean matched;
}
