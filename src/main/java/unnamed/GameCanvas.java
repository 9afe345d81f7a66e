package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: paints the splash, loading and panel modes of GameScreen, hands keys
 * and pointer input to the Renderer and GameCore, and shows a paused state (state not 0) after
 * it has been hidden.
 */
public class GameCanvas extends Canvas {
    /** Text index shown in the paused state. */
    private static final int PAUSED_TEXT = 9;
    /** A release this soon after the press and this far above it is an upward swipe. */
    private static final long SWIPE_TIME = 500L;
    private static final int SWIPE_DISTANCE = 20;

    public int state;
    private final GameScreen game;
    private final GraphicsWrapper graphics = new GraphicsWrapper();

    public GameCanvas(GameScreen game) {
        this.game = game;
        setFullScreenMode(true);
    }

    /**
     * -1, -1 takes the canvas's own size.
     */
    public void sizeChanged(int width, int height) {
        if (width == -1 && height == -1) {
            width = getWidth();
            height = getHeight();
        }
        game.screenWidth = width;
        game.screenHeight = height;
        // setupDefaults sizes its tables from these two fields.
        game.sizeKnown = true;
    }

    protected void paint(Graphics g) {
        graphics.setGraphics(g);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (game.currentState) {
            case 0:
            case 1:
                if (game.splash != null) {
                    g.drawImage(game.splash.getImage(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The bar appears only in state 1, and only once chunkCount is above 0, so it
                // never divides by zero.
                if (game.currentState == 1 && game.renderer.chunkCount > 0) {
                    g.setColor(0xFFFFFF);
                    // Width grows with the chunks processed: 3 of 6 on a 240-wide screen gives
                    // 120.
                    g.fillRect(0, getHeight() - 4, getWidth() * game.renderer.processedCount / game.renderer.chunkCount, 4);
                }
                break;
            case 2:
            case 5:
            case 6:
            case 7:
                game.panel.paint(graphics);
                break;
            default:
                break;
        }
        // Nothing is drawn in the paused state until the fonts are loaded.
        if (state != 0 && game.fonts != null) {
            game.renderer.drawString(graphics, game.fonts[0], getWidth() / 2, getHeight() / 2, game.texts[PAUSED_TEXT], 0, 0, 3);
        }
        game.paint(g);
        // Set only after game.paint returns, so it marks a finished paint call.
        game.painted = true;
    }

    /**
     * In the paused state soft-right and '#' are passed on so the run loop ends; any other key
     * leaves the paused state and resumes the music.
     */
    protected void keyPressed(int keyCode) {
        Renderer renderer = game.renderer;
        // Keys that arrive before setupDefaults has built the Renderer are dropped.
        if (renderer == null) {
            return;
        }
        int bit = renderer.keyToBit(keyCode);
        // In keyToBit, 0x40000 is soft-right and 0x8000 is '#'.
        if (state != 0 && bit != 0x40000 && bit != 0x8000) {
            state = 0;
            if (game.midi != null) {
                game.midi.resume();
            }
            // The key that leaves the paused state is used up and never recorded as a press.
            return;
        }
        // Any key turns pointer mode off; pointerPressed turns it on again.
        game.interactive = false;
        renderer.pressedBits |= bit;
        renderer.lastKeyCode = bit;
        renderer.repeating = true;
    }

    protected void keyReleased(int keyCode) {
        Renderer renderer = game.renderer;
        if (renderer == null) {
            return;
        }
        // Releases are collected here until updateKeyState pairs them with presses.
        renderer.previousBits |= renderer.keyToBit(keyCode);
        renderer.repeating = false;
    }

    protected void pointerPressed(int x, int y) {
        game.interactive = true;
        // All three start points are reset, so drag and swipe distances are measured from this
        // press.
        game.pointerX = game.pointerDownX = game.swipeStartX = x;
        game.pointerY = game.pointerDownY = game.swipeStartY = y;
        game.swipeStartTime = System.currentTimeMillis();
    }

    protected void pointerDragged(int x, int y) {
        game.pointerX = x;
        game.pointerY = y;
        // This is the total vertical drag since the press, not the step since the last event.
        game.wheelDelta = y - game.pointerDownY;
    }

    protected void pointerReleased(int x, int y) {
        game.touchHeld = false;
        game.wheelDelta = 0;
        // Only upward swipes are detected: 30 pixels up within 400 ms gives DIR_UP. A slow or
        // downward release leaves swipeDirection as it was.
        if (System.currentTimeMillis() - game.swipeStartTime < SWIPE_TIME && game.swipeStartY - y > SWIPE_DISTANCE) {
            game.swipeDirection = GameCore.DIR_UP;
        }
    }

    protected void hideNotify() {
        // Any hide enters the paused state and stops the music until a key is pressed.
        state = 1;
        if (game.midi != null) {
            game.midi.stop(true);
        }
    }
}
