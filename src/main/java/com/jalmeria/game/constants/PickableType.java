/*
 * Integer codes 1 to 16 for the pickable item kinds. They run contiguously from TOMATO to TURNIP2,
 * so callers can loop over every kind with a plain index range.
 */
package com.jalmeria.game.constants;

public class PickableType {
    public static int TOMATO = 1;
    public static int APPLE = 2;
    public static int CABBAGE = 3;
    public static int CARROT = 4;
    public static int TURNIP = 5;
    public static int CHUSHKA = 6;
    public static int CHUSHKA2 = 7;
    public static int LEMON = 8;
    public static int MUSHROOM = 9;
    public static int ONION = 10;
    public static int ORANGE = 11;
    public static int PATLADJAN = 12;
    public static int PEAR = 13;
    public static int PICKLES = 14;
    public static int CHERRY = 15;
    public static int TURNIP2 = 16;

 }
