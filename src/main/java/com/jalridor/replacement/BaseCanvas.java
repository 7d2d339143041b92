package com.jalridor.replacement;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
    /**
     * MIDP defines no soft-key constant; non-final, so code may reassign it.
     */
    static public int SOFT_KEY_RIGHT = -7;

    /**
     * Full screen, so the soft keys reach keyPressed as they do on a full-screen canvas.
     */
    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
