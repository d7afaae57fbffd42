/*
 * Hex color strings and a helper that wraps text in color markup.
 */
package com.jalmeria.game.constants;

public class TextColors {

    public static String DEFAULT = "#333333";
    public static String WHITE = "#ffffff";
    public static String MATCH = "#04ef14";
    public static String UNMATCH = "#ef0404";

    /**
     * Example: ("Hi", WHITE) gives "[#ffffff]Hi[]"; this is colored only by fonts with markup
     * enabled.
     */
    public static String getColored(String text, String color) {
        return "[" + color + "]" + text + "[]";
    }
}
