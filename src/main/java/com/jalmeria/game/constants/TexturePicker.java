/*
 * Maps a pickable type code to the file name of its texture image.
 */
package com.jalmeria.game.constants;

public class TexturePicker {
    public static String getTextureForPickable(int pickable) {
        // Each branch compares against one PickableType code and returns that kind's file name, so
        // 15 (CHERRY) yields "cherry.png". A code outside 1 to 16, such as 0, falls through every
        // branch and yields an empty string. MenuStage queues the result for every code from
        // TOMATO to TURNIP2, so a new kind in that range needs a branch here. Codes must stay
        // distinct, or the earlier branch wins and the later file name is never returned.
        return (pickable == PickableType.TOMATO ? "tomato.png" :
                (pickable == PickableType.APPLE ? "apple.png" :
                        (pickable == PickableType.CABBAGE ? "cabbage.png" :
                                (pickable == PickableType.CARROT ? "carrot.png" :
                                        (pickable == PickableType.CHERRY ? "cherry.png" :
                                                (pickable == PickableType.CHUSHKA ? "chushka.png" :
                                                        (pickable == PickableType.CHUSHKA2 ? "chushka2.png" :
                                                                (pickable == PickableType.LEMON ? "lemon.png" :
                                                                        (pickable == PickableType.MUSHROOM ? "mushroom.png" :
                                                                                (pickable == PickableType.ONION ? "onion.png" :
                                                                                        (pickable == PickableType.ORANGE ? "orange.png" :
                                                                                                (pickable == PickableType.PATLADJAN ? "patladjan.png" :
                                                                                                        (pickable == PickableType.PEAR ? "pear.png" :
                                                                                                                (pickable == PickableType.PICKLES ? "pickles.png" :
                                                                                                                        (pickable == PickableType.TURNIP ? "turnip.png" :
                                                                                                                                (pickable == PickableType.TURNIP2 ? "turnip2.png" : ""))))))))))))))));
    }
}
