/*
 * Watches start-up from a second thread while Emulator.start launches the game. It samples the
 * screen centre to see splash image 0, then the title, then state 1 with chunks processed, until
 * state 2. Afterwards it checks that the splash lasted at least 1.5 s, that every chunk was
 * decoded, and that the first panel's frame and soft button are painted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    private static int centre(int[] rgb, GameCore game) {
        // Index = (height / 2) * width + width / 2. On 240 x 320 that is 160 * 240 + 120 = 38520.
        return rgb[game.screenHeight / 2 * game.screenWidth + game.screenWidth / 2] & 0xFFFFFF;
    }

    @Test
    public void startShowsSplashTitleAndLoadingThenTheFirstPanel() {
        final long[] splash = {0, 0};
        final int[] seen = new int[3];
        // Started before Emulator.start so it sees the early states; it ends once state 2 is
        // reached, and the test waits for that.
        Thread watcher = new Thread(() -> {
            while (GameCore.getInstance() == null || GameCore.getInstance().currentState != 2) {
                GameCore game = GameCore.getInstance();
                if (game != null && game.splash != null && game.currentState == 0) {
                    int colour = centre(Emulator.paint(), game);
                    if (game.imageIndex == 0 && colour == 0x3050D0 && seen[0] == 0) {
                        // Takes the start from the game's own imageShownAt. The end is the first
                        // poll that sees the title, which is never before the title appeared.
                        splash[0] = game.imageShownAt;
                        seen[0] = 1;
                    } else if (colour == 0xC03030 && seen[1] == 0) {
                        splash[1] = System.currentTimeMillis();
                        seen[1] = 1;
                    }
                } else if (game != null && game.currentState == 1 && game.renderer.processedCount > 0) {
                    seen[2] = 1;
                }
                Emulator.sleep(5);
            }
        });
        watcher.start();
        GameScreen game = Emulator.start();
        Emulator.waitFor("the watcher", () -> !watcher.isAlive());

        assertTrue("splash shown", seen[0] == 1);
        assertTrue("splash shown for 1.5 s", splash[1] - splash[0] >= 1500);
        assertTrue("title shown", seen[1] == 1);
        assertTrue("loading shown", seen[2] == 1);
        assertEquals(2, game.panel.itemIndex);
        assertEquals(game.renderer.chunkCount, game.renderer.processedCount);
        // The panel's frame and its soft button are painted.
        int[] rgb = Emulator.paint();
        // Checks one pixel inside the panel's top-left corner and 2 pixels inside the left soft
        // button.
        assertEquals(0xA0A0A0, rgb[(game.panel.top + 1) * game.screenWidth + game.panel.left + 1] & 0xFFFFFF);
        assertEquals(0xE0C020, rgb[(Menu.buttonY + 2) * game.screenWidth + Menu.leftButtonX + 2] & 0xFFFFFF);
    }
}
