package com.lanvotro.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that paints nothing, used where a place must be kept free.
 */
public class BlankIcon implements Icon {

    private final int size;

    /**
     * Creates a blank icon of the usual icon size.
     */
    public BlankIcon() {
        this(16);
    }

    /**
     * @param size -- the width and height of the icon
     */
    public BlankIcon(int size) {
        this.size = size;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // A blank icon draws nothing.
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }
}
