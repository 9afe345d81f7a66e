/*
 * Checks the first start after loading: FIRE steps from panel 2 through panels 25 and 3 to the
 * menu panel 1, and the start is then recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest {

    @Test
    public void firstStartWalksTheTipsToTheMenuAndIsRecorded() {
        GameScreen game = Emulator.start();
        assertEquals(2, game.panel.itemIndex);
        // Each FIRE must land on the next index here, in order; press waits three frames so the
        // run loop has applied the key before the check.
        int[] chain = {25, 3, 1};
        for (int panel : chain) {
            Emulator.press(Emulator.FIRE);
            assertEquals(panel, game.panel.itemIndex);
        }
        // A later start finds the record and opens panel 1 at once.
        assertTrue(new StartRecord().hasRecord(null));
    }
}
