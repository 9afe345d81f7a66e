package com.trantorgames;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

/**
 * The MIDlet: the first startApp creates the GameScreen and its canvas, shows the canvas and
 * starts the GameScreen thread.
 */
public class JewelTowersDeluxe extends MIDlet {
    private static JewelTowersDeluxe instance;
    private GameScreen screen;

    public JewelTowersDeluxe() {
        instance = this;
    }

    public static JewelTowersDeluxe getInstance() {
        return instance;
    }

    protected void startApp() {
        // A second startApp after a pause keeps the existing screen, canvas and thread.
        if (screen == null) {
            screen = new GameScreen();
            // Set before the thread starts, because the Renderer built in setupDefaults reads its
            // key codes from this canvas.
            screen.gameCanvas = new GameCanvas(screen);
            Display.getDisplay(this).setCurrent(screen.gameCanvas);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Ends the MIDlet whether or not unconditional is set.
        notifyDestroyed();
    }
}
