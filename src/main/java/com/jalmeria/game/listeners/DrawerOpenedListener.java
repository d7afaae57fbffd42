/*
 * Callback that receives the Drawer actor that was opened.
 */
package com.jalmeria.game.listeners;

import com.jalmeria.game.actors.Drawer;

public interface DrawerOpenedListener {
    void drawerOpened(Drawer who);
}
