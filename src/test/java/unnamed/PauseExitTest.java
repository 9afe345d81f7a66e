/*
 * Checks pausing and exit. Hiding the canvas sets its state to 1 and paints extra white pause
 * text. Any key, here '1', returns it to state 0 with the same count of white pixels. SOFT_RIGHT
 * while paused closes the MIDlet and leaves buyMode at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.trantorgames.JewelTowersDeluxe;

public class PauseExitTest {

    /**
     * Counts fully white pixels in a fresh paint, a rough measure of how much text is drawn.
     */
    private static int whitePixels() {
        int count = 0;
        for (int pixel : Emulator.paint()) {
            count += (pixel & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return count;
    }

    @Test
    public void hiddenCanvasPausesAnyKeyGoesOnSoftRightCloses() {
        GameScreen game = Emulator.start();
        int running = whitePixels();
        Emulator.onEventThread(game.gameCanvas::hideNotify);
        assertEquals(1, game.gameCanvas.state);
        assertTrue("paused text painted", whitePixels() > running);
        Emulator.press('1');
        assertEquals(0, game.gameCanvas.state);
        assertEquals(running, whitePixels());

        Emulator.onEventThread(game.gameCanvas::hideNotify);
        Emulator.press(Emulator.SOFT_RIGHT);
        // Polls until the emulator's current MIDlet is no longer this game.
        Emulator.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != JewelTowersDeluxe.getInstance());
        assertEquals(0, game.buyMode);
    }
}
